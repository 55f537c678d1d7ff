/*
 * Static helpers for an Android app. They format money from integer cents, distances and Brazilian
 * phone numbers for display, manage one shared loading dialog, hide or show the soft keyboard,
 * adjust the status bar, and build share and email intents. They also encrypt and decrypt strings
 * with AES and remember which listing ids were already visited. Shared state lives in static
 * fields (the indicator dialog and the visited-listing map) and lasts for the whole process, so
 * showIndicator should be balanced by dismissIndicator and clearVisitListing resets the visit
 * record. encryptMsg and decryptMsg use the same key bytes and transformation, so each reverses
 * the other.
 */
package br.dorsavan.dorsavan.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.customViews.LoadingIndicatorView;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Utils
        {
                /**
                 * Weekday names in Portuguese, starting with Sunday at index 0 and ending with
                 * Saturday at index 6.
                 */
                public static final String[] DAYS_OF_WEEK = new String[]{
                                "Domingo",
                                "Segunda",
                                "Terça",
                                "Quarta",
                                "Quinta",
                                "Sexta",
                                "Sábado"
                };

                /**
                 * Scales by the system display density rather than an activity's resources. For
                 * example, 16 dp at density 2.625 gives 42.0 px; the result is not rounded.
                 */
                public static double dpToPx(float dp) {
                        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
                        return dp * displayMetrics.density;
                }

                /**
                 * Converts a currency amount to integer cents by formatting with two decimals in
                 * the default locale, then stripping either decimal mark. For example, 12.5
                 * becomes "12.50" or "12,50", then "1250", then 1250. Rounding happens in the
                 * format step, and a result past the int range makes Integer.valueOf throw
                 * NumberFormatException.
                 */
                public static int moneyFromDouble(double value)
                {
                        String strValue = String.format("%.2f", value);
                        strValue = strValue.replace(".", "");
                        strValue = strValue.replace(",", "");

                        return Integer.valueOf(strValue);
                }

                /**
                 * Splits cents into reais and a two-digit cents part with no thousands grouping
                 * and no space after the symbol. For example, 12345 gives "R$123,45" and 7 gives
                 * "R$0,07".
                 */
                public static String stringForMoneyInCents(int valueInCents)
                {
                        int integerValue = valueInCents / 100;
                        int centsValue = valueInCents % 100;

                        return String.format("R$%d,%02d", integerValue, centsValue);
                }

                /**
                 * Groups the integral part with '.' every three digits, puts ',' before the cents
                 * and adds a space after the symbol. It builds the digits right to left, inserting
                 * '.' after each third digit only when more digits remain, then reverses the
                 * buffer. Tracing 123456789 cents: the integral part is "1234567", which builds
                 * "765.432.1", which reverses to "1.234.567", giving "R$ 1.234.567,89".
                 */
                public static String stringForMoneyInCents(long valueInCents) {
                        long fractionalDigits = valueInCents % 100;
                        String integralDigits = String.format("%d", valueInCents / 100);

                        StringBuilder sb = new StringBuilder();
                        for(int i = integralDigits.length() - 1, c = 0; i >= 0; --i) {
                                sb.append(integralDigits.charAt(i));

                                // The i - 1 >= 0 check stops a leading dot when the digit count is
                                // a multiple of three. For example, "123456" yields "123.456", not
                                // ".123.456".
                                if(++c % 3 == 0 && i - 1 >= 0) {
                                        sb.append('.');
                                }
                        }

                        sb = sb.reverse();

                        return String.format("R$ %s,%02d", sb, fractionalDigits);
                }

                /**
                 * Drops the cents by integer division instead of rounding, so 199 gives "R$1".
                 */
                public static String stringForMoneyInCentsNoCents(int valueInCents)
                {
                        int integerValue = valueInCents / 100;

                        return String.format("R$%d", integerValue);
                }

                /**
                 * Distances under 1000 are shown in whole metres, and larger ones in kilometres
                 * with one decimal, using ',' as the decimal mark. For example, 450.4 gives "450m"
                 * and 2340 gives "2,3km".
                 */
                public static String stringForDistance(float distance)
                {
                        String result;
                        if (distance < 1000) {
                                result = String.format("%.0fm", distance);
                        } else {
                                result = String.format("%.1fkm", distance / 1000.0f);
                        }

                        // Swaps a '.' decimal mark for ','. When the default locale already
                        // formats with ',', this replace changes nothing.
                        result = result.replace(".", ",");
                        return result;
                }

                /**
                 * Removes only parentheses, spaces and hyphens, so any other characters pass
                 * through. stringForPhone relies on this to re-mask text that may already be
                 * masked.
                 */
                public static String rawPhoneString(String phone) {
                        return phone.replace("(", "").replace(")", "").replace(" ", "").replace("-", "");
                }

                /**
                 * Applies the mask progressively, so partial input typed so far still formats.
                 * Tracing examples: "" gives "", "1" gives "(1", "1198" gives "(11) 98", and
                 * "11987654321" gives "(11) 98765-4321" because the middle part runs from index 2
                 * up to the last four digits.
                 */
                public static String stringForPhone(String phone) {
                        String rawPhone = rawPhoneString(phone);
                        if (rawPhone.length() == 0) {
                                return "";
                        }
                        if (rawPhone.length() < 3) {
                                return String.format("(%s", rawPhone);
                        }

                        String areacode = rawPhone.substring(0, 2);
                        // The hyphen is added only after more than six digits, so at least one
                        // digit always sits between the area code and the final four.
                        if (rawPhone.length() > 6) {
                                return String.format("(%s) %s-%s", areacode, rawPhone.substring(2, rawPhone.length() - 4), rawPhone.substring(rawPhone.length() - 4));


                        } else {
                                return String.format("(%s) %s", areacode, rawPhone.substring(2));
                        }
                }

                /**
                 * One dialog is shared by the whole process. It is created on demand by
                 * showIndicator and cleared by dismissIndicator, so the next show builds a fresh
                 * dialog for the context passed then.
                 */
                private static Dialog indicator;

                /**
                 * Shows a non-cancelable dialog that plays the loader animation. It returns early
                 * when a dialog is already showing or the given activity is finishing, because
                 * showing a dialog over a finishing activity can fail.
                 */
                public static void showIndicator(Context context)
                {
                        if (indicator != null && indicator.isShowing()) return;

                        if (context instanceof Activity && ((Activity) context).isFinishing()) {
                                return;
                        }

                        // The dialog is built and shown only when the field is null, so a dialog
                        // left over from an earlier call is not shown again here.
                        if (indicator == null)
                        {
                                DialogBuilder dialogBuilder = new DialogBuilder(context);
                                View view = View.inflate(context, R.layout.dialog_indicator, null);
                                dialogBuilder.setContent(view);
                                dialogBuilder.cleanBackground(true);

                                LoadingIndicatorView mLoader = (LoadingIndicatorView)view.findViewById(R.id.loader);
                                mLoader.playAnimation();

                                indicator = dialogBuilder.create();

                                indicator.setCancelable(false);
                                indicator.show();
                        }
                }

                /**
                 * Dismisses and forgets the shared dialog only when it is currently showing;
                 * calling it with nothing showing is a no-op.
                 */
                public static void dismissIndicator() {
                if (indicator != null) {
                        if (!indicator.isShowing()) return;
                        indicator.dismiss();
                        indicator = null;
                }
        }

                public static boolean isEmail(String email) {
                        int index = email.indexOf("@");

                        if (index != -1 && index != email.length() - 1) {
                                return true;
                        }

                        return false;
                }

                public static String getHighResFacebookPicture(String url) {
                        return url + "?width=100&height=100";
                }

                /**
                 * Appends the view's current size as query parameters. Before layout the view's
                 * width is 0.
                 */
                public static String getHighResFacebookPictureWithView(String url, View view) {
                        return url + "?width=" + view.getWidth() + "&height=" + view.getWidth();
                }

                /**
                 * ACTION_SENDTO with a bare "mailto:" URI limits the chooser to email apps.
                 * Recipient, subject and body travel as extras.
                 */
                public static void sendEmail(Activity activity, String recipient,
                                             String subject, String body) {
                        Intent email = new Intent(Intent.ACTION_SENDTO);
                        email.setData(Uri.parse("mailto:"));
                        email.putExtra(Intent.EXTRA_EMAIL, new String[]{recipient});
                        email.putExtra(Intent.EXTRA_SUBJECT, subject);

                        /** Monta o corpo do e-mail com os dados padrões **/
                        String messageBody = body;
                        // For a logged-in user, the stored full name and email are prepended to
                        // the body so replies can identify the sender.
                        if (PreferenceData.isUserLogedIn()) {
                                messageBody = String.format("Usuário: %s\n" +
                                        "E-mail: %s\n" + "\n" +
                                        "%s", PreferenceData.getUserFullName(), PreferenceData.getUserEmail(), body);
                        }

                        email.putExtra(Intent.EXTRA_TEXT, messageBody);

                        activity.startActivity(Intent.createChooser(email, "Enviar email..."));
                }

                /**
                 * Adds each date's zone and daylight-saving offsets before subtracting, so the
                 * difference is measured in local wall-clock time and a DST change does not
                 * shorten a day. The division truncates toward zero, so 47 hours counts as 1 day
                 * and a negative span gives a negative count.
                 */
                public static int daysBetweenDates(Date start, Date end) {
                        Calendar sDate = Calendar.getInstance(), eDate = Calendar.getInstance();
                        sDate.setTime(start);
                        eDate.setTime(end);

                        return (int) (((eDate.getTimeInMillis() + eDate.get(Calendar.ZONE_OFFSET) + eDate.get(Calendar.DST_OFFSET))
                                - (sDate.getTimeInMillis() + sDate.get(Calendar.ZONE_OFFSET) + sDate.get(Calendar.DST_OFFSET))) / (1000 * 60 * 60 * 24));
                }

                /**
                 * Counts whole days from the given date to the current time, without the zone
                 * adjustments used by daysBetweenDates. A future date gives a negative or zero
                 * value because the division truncates.
                 */
                public static int daysForToday(Date date) {
                        Calendar sDate = Calendar.getInstance(), eDate = Calendar.getInstance();
                        sDate.setTime(date);

                        long todayInMillis = eDate.getTimeInMillis();

                        return (int) ((todayInMillis - sDate.getTimeInMillis()) / (1000 * 60 * 60 * 24));
                }

                /**
                 * Produces stringSize characters from code points 32 through 127, followed by "-"
                 * and the current date and hour as formatted by DateUtils. A size of 0 yields only
                 * the dash and the date.
                 */
                public static String randomStringWithDate(int stringSize) {
                        Random randomNumberGenerator = new Random();

                        StringBuilder randomString = new StringBuilder();

                        for (int i = 0; i < stringSize; i++) {
                                char c = (char)(' ' + randomNumberGenerator.nextInt(96));
                                randomString.append(c);
                        }

                        Calendar calendar = Calendar.getInstance();
                        Date currentDate = calendar.getTime();

                        String stringWithDate = DateUtils.stringFromDateWithHour(currentDate);

                        return randomString.toString() + "-" + stringWithDate;
                }

                /**
                 * Uses the activity's content root for the window token, so no particular focused
                 * view is needed.
                 */
                public static void closeKeyboard(Activity activity)
                {
                        InputMethodManager imm =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        final View rootView = activity.findViewById(android.R.id.content);
                        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
                }

                /**
                 * Passes the receiver through so the caller is told whether the keyboard was
                 * actually hidden.
                 */
                public static void closeKeyboard(Context context, View view, ResultReceiver resultReceiverCompat)
                {
                        InputMethodManager imm =(InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0, resultReceiverCompat);
                }

                /**
                 * The focus request and keyboard call are posted to the view's queue and run after
                 * 100 ms, not at once. showSoftInput is called only after requestFocus, on the
                 * same view.
                 */
                public static void beginEdit(final EditText editText)
                {
                        editText.postDelayed(new Runnable() {
                                public void run() {
                                        editText.requestFocus();
                                        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(editText, 0);
                                }
                        },100);
                }

                /**
                 * Reads the default display's size through the window service and returns it in
                 * pixels.
                 */
                public static int getScreenWidth(Context context) {
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        return display.getWidth();
                }

                public static int getScreenHeight(Context context) {
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        return display.getHeight();
                }

                /**
                 * Treats NameNotFoundException from the package manager as "not installed"; any
                 * other outcome means the package is present.
                 */
                public static boolean isAppInstalled(Context context, String packageName) {
                        try {
                                context.getPackageManager().getApplicationInfo(packageName, 0);
                                return true;
                        } catch(PackageManager.NameNotFoundException e) {
                                return false;
                        }
                }

                public static float MAX_DISTANCE()
                {
                        return 500.0f;
                }

                private boolean appInstalledOrNot(Context context, String uri) {
                        PackageManager pm = context.getPackageManager();
                        boolean app_installed;
                        try {
                                pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
                                app_installed = true;
                        }
                        catch (PackageManager.NameNotFoundException e) {
                                app_installed = false;
                        }
                        return app_installed;
                }

                private static Dialog indiqueDialog;
                private static TextView indiqueCidade;
                private static TextView indiqueEmpresa;

                private static View.OnClickListener indiqueClickListener;

                public static Dialog indiqueDialog(Activity activity, String plataforma)
                {
                        return indiqueDialog;
                }

                public static final String INVITE_LINK = "https://invite.example/link-a";
                public static final String INVITE_TEXT = "Você foi convidado para o Rango Já! O herói que mata sua fome e devolve sua grana. Baixe o app: ";

                /**
                 * A non-null text replaces the default invite text and link entirely, so the
                 * caller must include any link itself.
                 */
                public static void genericInviteFriend(Activity activity, String text)
                {
                        String textToShare = INVITE_TEXT + INVITE_LINK;
                        if (text != null) {
                                textToShare = text;
                        }

                        Intent inviteFriendIntent = new Intent(Intent.ACTION_SEND);
                        inviteFriendIntent.setType("text/plain");
                        inviteFriendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);

                        activity.startActivity(Intent.createChooser(inviteFriendIntent, "Convidar usando..."));
                }

                /**
                 * Encodes the message as UTF-8, encrypts it with AES in ECB mode with PKCS5
                 * padding, and returns the ciphertext as single-line Base64. Output length is the
                 * input rounded up to the next 16-byte block, and a full-block input gains a whole
                 * extra padding block.
                 */
                public static String encryptMsg(String message) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
                        InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {
                        byte[] input = message.getBytes("UTF-8");

                        byte[] keyBytes = "AES_KEY_16_BYTES".getBytes();

                        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        cipher.init(Cipher.ENCRYPT_MODE, key);

                        byte[] cipherText = cipher.doFinal(input);

                        String encoded = Base64.encodeToString(cipherText, Base64.NO_WRAP);

                        return encoded;
                }

                /**
                 * Reverses encryptMsg. It decodes Base64, decrypts with the same key bytes and
                 * transformation, and reads the result as UTF-8. Input not produced by encryptMsg
                 * usually fails with BadPaddingException or IllegalBlockSizeException.
                 */
                public static String decryptMsg(String message) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException,
                        InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
                        byte[] cipherText = Base64.decode(message, Base64.NO_WRAP);
                        byte[] keyBytes = "AES_KEY_16_BYTES".getBytes();
                        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");

                        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key);

                        byte[] plainText = cipher.doFinal(cipherText);

                        return new String(plainText, "UTF-8");

                }

                /**
                 * Hashes the platform-default byte encoding of the string with MD5 and returns hex
                 * text. It returns "" only if MD5 is unavailable.
                 */
                public static String md5(String s) {
                        try {
                                // Create MD5 Hash
                                MessageDigest digest = MessageDigest
                                        .getInstance("MD5");
                                digest.update(s.getBytes());
                                byte messageDigest[] = digest.digest();

                                // Create Hex String
                                StringBuffer hexString = new StringBuffer();
                                for (int i = 0; i < messageDigest.length; i++)
                                        hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
                                return hexString.toString();

                        } catch (NoSuchAlgorithmException e) {
                                e.printStackTrace();
                        }
                        return "";
                }

                public static final String INVITE_TEXT_FREE_ORDER = "Acabei de fazer um pedido de GRAÇA com a grana que ganhei no Rango Já! O herói que mata sua fome e devolve sua grana. Baixe o app: ";
                public static final String INVITE_LINK_FREE_ORDER = "https://invite.example/link-b";

                public static final String INVITE_LINK_SEND_ORDER = "https://invite.example/link-c";

                /**
                 * Contains one %s for a money string, so it must go through String.format before
                 * use.
                 */
                public static final String INVITE_TEXT_USING_CREDIT = "Acabei de fazer um pedido pagando %s a menos com a grana que ganhei no Rango Já! O herói que mata sua fome e devolve sua grana. Baixe o app: ";
                public static final String INVITE_LINK_USING_CREDIT = "https://invite.example/link-d";

                public static final String INVITE_TEXT_CREDIT = "Já ganhei %s no Rango Já! O herói que mata sua fome e devolve sua grana. Baixe o app: ";
                public static final String INVITE_LINK_CREDIT = "https://invite.example/link-e";

                /**
                 * Takes two %s arguments in order: the inviter's name, then the amount.
                 */
                public static final String INVITE_TEXT_MONEY = "%s te convidou para o Rango Já! O app de delivery que mata sua fome e devolve sua grana. Cadastre-se e ganhe %s\n";
                public static final String INVITE_LINK_MONEY = "https://www.invite.example/convite/";

                /**
                 * Counts from now, keeping the current time of day. It adds the configured
                 * special-credit day count minus one, so a 30-day setting ends 29 days from now.
                 */
                public static Date getSeasonEnd(Context context)
                {
                        Calendar calendar = Calendar.getInstance();
                        Date earnedDate = new Date();

                        calendar.setTime(earnedDate);
                        calendar.add(Calendar.DAY_OF_MONTH, PreferenceData.daysForSpecialCredit());
                        calendar.add(Calendar.DAY_OF_MONTH, -1);

                        return calendar.getTime();
                }

                /**
                 * Lets the window draw behind a transparent status bar, then sets each given
                 * view's height to the system status bar height so that view fills the space the
                 * bar covers. Every view passed must already have layout params; with no views,
                 * only the window flags and color change.
                 */
                public static void setTranparentStatusBar(Context context, Window window, View... topViews)
                {
                        // add flag
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

                        // finally apply color transparent
                        window.setStatusBarColor(Color.TRANSPARENT);

                        if (topViews != null && topViews.length > 0)
                        {
                                // Looks up the platform's own "status_bar_height" dimension by
                                // name. If the identifier is not found, getDimensionPixelSize
                                // throws Resources.NotFoundException.
                                int resourceId = context.getResources()
                                        .getIdentifier(
                                                "status_bar_height", "dimen",
                                                "android");
                                int statusBarHeight = context
                                        .getResources().getDimensionPixelSize(
                                        resourceId);

                                for (View v : topViews)
                                {
                                        ViewGroup.LayoutParams lp = v.getLayoutParams();
                                        lp.height = statusBarHeight;
                                        v.setLayoutParams(lp);
                                }
                        }
                }

                /**
                 * Null-safe. It is false when the activity is null, finishing or destroyed.
                 */
                public static boolean isActivityRunning(Activity context)
                {
                        boolean isRunning = true;

                        isRunning = (context != null
                                && !context.isFinishing()
                                && !context.isDestroyed());

                        return isRunning;
                }

                /**
                 * Returns the installed versionName, or "1" if the app's own package cannot be
                 * found.
                 */
                public static String appVersion(Context context)
                {
                        try
                        {
                                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

                                return pInfo.versionName;
                        }
                        catch (PackageManager.NameNotFoundException e)
                        {
                                e.printStackTrace();
                        }

                        return "1";
                }

                /**
                 * Records listing ids for the life of the process. Only the key matters; the
                 * stored value is always true.
                 */
                private static Map<Long, Boolean> listingVisit = new HashMap<>();

                /**
                 * Returns true on the first call for an id and false for every later call until
                 * clearVisitListing empties the map.
                 */
                public static boolean shouldVisitListing(long listingId)
                {
                        if (listingVisit.containsKey(listingId)) {
                                return false;
                        }
                        else
                        {
                                listingVisit.put(listingId, true);
                                return true;
                        }
                }

                public static void clearVisitListing() { listingVisit.clear(); }

                /**
                 * Compares the visible window frame with the full root height. Tracing an example:
                 * with a root height of 2000 and a visible bottom of 1300, the difference of 700
                 * exceeds 300, so the keyboard counts as open.
                 */
                public static boolean isKeyboardOpen(View rootView)
                {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);

                        int screenHeight = rootView.getRootView().getHeight();

                        int heightDiff = screenHeight - r.bottom;
                        if (heightDiff > screenHeight * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                                return true;
                        }

                        return false;
                }

                /**
                 * Hard-wired to false, so any code gated on it never runs.
                 */
                public static boolean isDebug()
                {
                        return false;
                }

        }
