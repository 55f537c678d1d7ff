/*
 * Runs the account settings screen. configureView builds three dialogs (rename, delete account
 * after typing a word, unbind devices with a password), and each dialog's confirm button and
 * keyboard action call the same method. The public View-taking handlers open those dialogs or
 * other screens, and changes go through AccountServices with a loading indicator and a message
 * dialog on success or failure. Logout and successful deletion clear stored session data with
 * PreferenceData.logout and leave the screen. The close flag, set when the address list returns
 * OK, makes onResume leave this screen too.
 */
package br.dorsavan.dorsavan.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;

import br.dorsavan.dorsavan.API.ApiError;
import br.dorsavan.dorsavan.API.services.AccountServices;
import br.dorsavan.dorsavan.API.services.callbacks.LoginCallback;
import br.dorsavan.dorsavan.API.services.callbacks.SimpleCallback;
import br.dorsavan.dorsavan.R;
import br.dorsavan.dorsavan.utils.ActivityResultListener;
import br.dorsavan.dorsavan.utils.DialogBuilder;
import br.dorsavan.dorsavan.utils.PreferenceData;
import br.dorsavan.dorsavan.utils.DorsaVanActivity;
import br.dorsavan.dorsavan.utils.Utils;

public class SettingsActivity extends DorsaVanActivity {

    /**
     * Set when the address list returns RESULT_OK. onResume checks it so this screen closes once
     * it is back in front.
     */
    private boolean close;

    private Dialog nameDialog;
    private EditText name;

    private Dialog deleteDialog;
    private EditText delete;

    private Dialog unbindDialog;
    private EditText unbind;

    @Override
    public int getContentView() {
        return R.layout.activity_settings;
    }

    @Override
    public void configureView(Bundle savedInstanceState) {

        // Setup name change dialog
        DialogBuilder builder = new DialogBuilder(this);
        View nameView =  View.inflate(this, R.layout.dialog_name,null);
        name = (EditText) nameView.findViewById(R.id.name);
        // The keyboard action submits the name just like the confirm button.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                updateName();
                return true;
            }
        });
        builder.setContent(nameView);
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameDialog.dismiss();
            }
        });
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateName();
            }
        });
        nameDialog = builder.create();
        // Focuses the name field each time the dialog appears.
        nameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) { Utils.beginEdit(name); }
        });

        // Setup delete confirmation dialog
        builder = new DialogBuilder(this);
        View deleteView =  View.inflate(this, R.layout.dialog_delete,null);
        delete = (EditText) deleteView.findViewById(R.id.delete);
        // The keyboard action checks the typed word just like the confirm button.
        delete.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmDelete();
                return true;
            }
        });
        builder.setContent(deleteView);
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDelete();
            }
        });
        deleteDialog = builder.create();

        // Setup unbind confirmation dialog
        builder = new DialogBuilder(this);
        View unbindView =  View.inflate(this, R.layout.dialog_unbind,null);
        unbind = (EditText) unbindView.findViewById(R.id.password);
        // The keyboard action submits the password just like the confirm button.
        unbind.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                confirmUnbind();
                return true;
            }
        });
        builder.setContent(unbindView);
        builder.setCancelButton("Cancelar");
        builder.setCancelButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                unbindDialog.dismiss();
            }
        });
        builder.setConfirmButton("Confirmar");
        builder.setConfirmButtonClick(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmUnbind();
            }
        });
        unbindDialog = builder.create();
    }

    /**
     * An empty name is rejected and refocused. The dialog closes only on success, so on failure
     * the user can retry with the text kept.
     */
    private void updateName() {
        String n = name.getText().toString();
        if (n.length() == 0) {
            DialogBuilder.dialogWithMessage(SettingsActivity.this, "Digite seu nome");
            Utils.beginEdit(name);
        } else {
            Utils.closeKeyboard(this);
            showIndicator();
            AccountServices.updateName(this, n, new SimpleCallback() {
                @Override
                public void onSuccess() {
                    nameDialog.dismiss();
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(SettingsActivity.this, "Nome atualizado com sucesso");
                }

                @Override
                public void onFailure(ApiError apiError) {
                    dismissIndicator();
                    DialogBuilder.dialogWithMessage(SettingsActivity.this, apiError.getMessage());
                }
            });
        }
    }

    public void closePressed(View view) { onBackPressed(); }

    public void cardPressed(View view) {
        callNewActivity(CardListActivity.class, null);
    }

    public void addressPressed(View view) {
        // Only an OK result marks this screen for closing. Any other result leaves settings open.
        callNewActivityForResult(AddressListAcitivty.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    close = true;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Leaves settings as soon as it returns to the front after an address was chosen in the
        // list.
        if (close) onBackPressed();
    }

    public void namePressed(View view) {
        // Prefilled with the stored full name, so the user edits rather than retypes it.
        name.setText(PreferenceData.getUserFullName());
        nameDialog.show();
    }

    public void phonePressed(View view) {
        // On OK, the new number is read from the "phone" extra and sent to the server. Other
        // results are ignored.
        callNewActivityForResult(ValidadePhoneActivity.class, null, new ActivityResultListener() {
            @Override
            public void onResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                    updatePhone(result.getData().getStringExtra("phone"));
                }
            }
        });
    }

    private void updatePhone(String phone) {
        showIndicator();
        AccountServices.updatePhone(this, phone, new SimpleCallback() {
            @Override
            public void onSuccess() {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(SettingsActivity.this, "Telefone atualizado com sucesso");
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(SettingsActivity.this, apiError.getMessage());
            }
        });
    }

    public void logoutPressed(View view) {
        // "Sim" clears stored session data and leaves the screen.
        DialogBuilder.dialogWithMessage(this, "Deseja mesmo sair?", "Sim", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceData.logout();
                onBackPressed();
            }
        }, "Não", null);
    }

    public void unbindPressed(View view) {
        // Cleared on each open so an earlier password is not shown again.
        unbind.setText("");
        unbindDialog.show();
    }

    /**
     * Sends the typed password as it is, with no local check. The dialog closes only on success; a
     * failure shows the server message and keeps it open.
     */
    public void confirmUnbind() {
        String pass = unbind.getText().toString();
        Utils.showIndicator(this);
        AccountServices.unbindAccount(this, pass, new LoginCallback() {
            @Override
            public void onSuccess() {
                unbindDialog.dismiss();
                Utils.dismissIndicator();
                DialogBuilder.dialogWithMessage(SettingsActivity.this, "Aparelhos desvinculados com sucesso");
            }
            @Override
            public void onFailure(ApiError apiError) {
                Utils.dismissIndicator();
                DialogBuilder.dialogWithMessage(SettingsActivity.this, apiError.getMessage());
            }
        });
    }

    public void deletePressed(View view) {
        delete.setText("");
        deleteDialog.show();
    }

    public void confirmDelete() {
        // Case-insensitive, so "EXCLUIR" passes, while "excluir " with a trailing space does not.
        // A match still needs a second yes or no prompt, and both answers close the delete dialog.
        if (delete.getText().toString().compareToIgnoreCase("excluir") == 0) {
            DialogBuilder.dialogWithMessage(this, "Deseja mesmo excluir sua conta? Esta ação não pode ser desfeita.", "Sim", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                    proceedDelete();
                }
            }, "Não", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteDialog.dismiss();
                }
            });
        } else {
            DialogBuilder.dialogWithMessage(this, "Digite excluir no campo indicado para confirmar.");
        }
    }

    /**
     * On success, clears stored session data and leaves the screen. On failure, the user stays
     * here with the server message.
     */
    private void proceedDelete() {
        showIndicator();
        AccountServices.deleteAccount(this, new SimpleCallback() {
            @Override
            public void onSuccess() {
                dismissIndicator();
                PreferenceData.logout();
                onBackPressed();
            }

            @Override
            public void onFailure(ApiError apiError) {
                dismissIndicator();
                DialogBuilder.dialogWithMessage(SettingsActivity.this, apiError.getMessage());
            }
        });
    }
}
