/*
 * Builds the invite screen from stored configuration and the user's affiliate ID, then lets the
 * user copy or share a personal invite address. configureView chooses between a reward message and
 * a plain one, sets the share text to match, and composes shareLink. linkPressed copies shareLink
 * to the clipboard, and sharePressed sends it with shareText through a system chooser.
 * termsPressed opens the invite terms page in a viewer.
 */
package br.dorsavan.dorsavan.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class InviteActivity extends DorsaVanActivity {
    private TextView title;
    private TextView info;
    private TextView link;
    private String shareText;
    private String shareLink;

    @Override
    public int getContentView() {
        return R.layout.activity_invite;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {
        title = findViewById(R.id.title);
        info = findViewById(R.id.info);
        link = findViewById(R.id.link);

        // This is the default share text, kept when rewards are off or not configured.
        shareText = "Você foi convidado para o Robin Food! O herói que mata sua fome e devolve sua grana. Baixe o app: ";

        // Only the inviteMoney key is checked for presence. The reward texts appear only when it
        // equals 1 and both amounts, in cents, are positive; every other case falls back to the
        // plain title with empty info.
        if (PreferenceData.getConfiguration("inviteMoney") != null) {
            int enabled = Integer.valueOf(PreferenceData.getConfiguration("inviteMoney"));
            int toReferral = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyQtd"));
            int toFriend = Integer.valueOf(PreferenceData.getConfiguration("inviteMoneyFriend"));
            if (enabled == 1 && toReferral > 0 && toFriend > 0) {
                String valorConvite = Utils.stringForMoneyInCents(toReferral);
                SpannableString message = new SpannableString(String.format("Indique o Robin Food e ganhe\n%s", valorConvite));
                // 29 is the length of the fixed text before %s, newline included, so the green
                // span starts at the formatted amount and covers all of it; an amount string of 7
                // characters colors positions 29 to 36.
                message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.appGreen)), 29, valorConvite.length() + 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                title.setText(message);
                info.setText(String.format("Compartilhe seu link com os amigos que ainda não usam o Robin Food. Eles ganham %s ao fazerem cadastro pelo link e você ganha %s assim que eles fizerem o primeiro pedido.", Utils.stringForMoneyInCents(toFriend), Utils.stringForMoneyInCents(toReferral)));
                // The shared text names the user and the friend's reward, replacing the default
                // set above.
                shareText = String.format("%s te convidou para o Robin Food! O app de delivery que mata sua fome e devolve sua grana. Cadastre-se pelo link e ganhe %s: ", PreferenceData.getUserFullName(), Utils.stringForMoneyInCents(toFriend));
            } else {
                title.setText("Indique o Robin Food para seus amigos");
                info.setText("");
            }
        } else {
            title.setText("Indique o Robin Food para seus amigos");
            info.setText("");
        }

        link.setText(String.format("%s", PreferenceData.getUserAffiliateID()));
        // The shareable address ends with the affiliate ID, the same value shown in link.
        shareLink = String.format("https://www.delivery-app.example/convite/%s", PreferenceData.getUserAffiliateID());
    }

    public void closePressed(View view) {
        onBackPressed();
    }

    public void termsPressed(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.delivery-app.example/termosconvite"));
        startActivity(i);
    }

    public void linkPressed(View view) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("link", shareLink);
        // The clipboard holds only the address, without shareText.
        clipboard.setPrimaryClip(clip);
        android.widget.Toast.makeText(this, "Link copiado com sucesso", Toast.LENGTH_SHORT).show();
    }

    public void sharePressed(View view) {
        // The text and the address go on separate lines in a single plain-text extra, and the
        // chooser asks for the target app on every share.
        String shareBody = String.format("%s\n%s", shareText, shareLink);
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        startActivity(Intent.createChooser(sharingIntent, "Convidar usando..."));
    }
}
