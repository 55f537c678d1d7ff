package br.dorsavan.dorsavan.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.InvalidParameterException;

/**
 * Single shared instance that holds whichever context it was last given.
 */
public class DeviceUtils {

    private static DeviceUtils deviceInfo;

    private Context context;

    private String TAG = "DeviceInfo";

    /**
     * A null context throws. Otherwise every call replaces the shared instance's context with the
     * one passed in.
     */
    public static DeviceUtils getInstance(Context context) {
        if (context == null) {
            throw new InvalidParameterException("Contexto não pode ser nulo");
        }
        if (deviceInfo == null) {
            deviceInfo = new DeviceUtils();
        }
        deviceInfo.setContext(context);
        return deviceInfo;
    }

    private String device_token;

    /**
     * Método para retornar a versão do App
     */
    private String getAppVersion() {
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info.versionName;
    }

    /**
     * Método para  retorna o nome do aplicativo
     */
    private String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return context.getString(stringId);
    }

    /**
     * Método para retornar o nome do sistema operacional
     */
    private String getDeviceOS() {
        return "android";
    }

    /**
     * Método para retornar a versão do sistema operaciona
     */
    private String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Método para retornar o nome da marca do aparelho
     */
    private String getDeviceName() {
        return "android";
    }

    /**
     * Método para retornar o modelo do aparelho
     */
    private String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns the stored device id. On first use it syncs OpenUDID, reads its id and stores it, so
     * later calls return the same value.
     */
    public String getDeviceUDID(Context context) {
        String token = PreferenceData.getDeviceId();

        if (token == null) {
            OpenUDID_manager.sync(context);
            OpenUDID_manager.isInitialized();

            token = OpenUDID_manager.getOpenUDID();

            PreferenceData.setDeviceId(token);
        }
        return token;
    }

    /**
     * Método para adicionar o token do Dispositivo
     */
    public void setDeviceToken(String device_token) {
        this.device_token = device_token;
    }

    /**
     * Adiciona o contexto
     */
    public void setContext(Context c) {
        this.context = c;
    }

}
