/*
 * Masks and validates a Brazilian CPF or CNPJ typed into an EditText. The constructor registers
 * the instance as the field's own TextWatcher; on each change it strips dots, dashes and slashes,
 * re-masks the digits with mask, writes the text back and moves the caret to the end. numberString
 * yields the bare digits that isValid checks against the CPF or CNPJ check-digit rules.
 */
package br.dorsavan.dorsavan.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class DocumentMask implements TextWatcher {

    private EditText editText;

    public DocumentMask(EditText editText) {

        this.editText = editText;

        editText.addTextChangedListener(this);

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Detaching before setText stops the write-back from firing onTextChanged again and
        // recursing.
        editText.removeTextChangedListener(this);

        String cpf = mask(s.toString().replace(".", "").replace("-", "").replace("/", ""));
        editText.setText(cpf);
        // The caret always goes to the end, since inserted separators shift positions.
        editText.setSelection(cpf.length());

        editText.addTextChangedListener(this);

    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * One string per digit. When split("") yields a leading empty string, the array is shifted so
     * that index 0 holds the first digit.
     */
    private static String[] digits(String number) {
        String[] array = number.split("");
        if (array[0].compareTo("") == 0) {
            String[] newArray = new String[number.length()];
            for (int i = 1; i < array.length; i++) {
                newArray[i - 1] = array[i];
            }
            array = newArray;
        }
        return array;
    }

    /**
     * Lengths under 11 and of 12 or 13 fail at once; 11 digits are checked as a CPF and 14 as a
     * CNPJ.
     */
    public boolean isValid() {
        String stringCpf = numberString();

        if (stringCpf.length() < 11) {
            return false;
        } else if (stringCpf.length() > 11 && stringCpf.length() < 14) {
            return false;
        } else if (stringCpf.length() == 11) {

            String[] cpfArray = digits(stringCpf);
            int soma = 0;
            for (int i = 0; i < 9; i++) {
                soma += Integer.valueOf(cpfArray[i]) * (10 - i);
            }

            // Check digit: 11 minus the weighted sum mod 11, with 10 or 11 mapped to 0. For first
            // digits 111444777 the sum is 162, 162 % 11 is 8, so the tenth digit must be 3.
            int digito10 = 11 - soma % 11;

            if (digito10 == 10 || digito10 == 11) {
                digito10 = 0;
            }

            if (digito10 != Integer.valueOf(cpfArray[9])) {
                return false;
            }

            soma = 0;
            for (int i = 0; i < 10; i++) {
                soma += Integer.valueOf(cpfArray[i]) * (11 - i);
            }

            int digito11 = 11 - soma % 11;

            if (digito11 == 10 || digito11 == 11) {
                digito11 = 0;
            }

            if (digito11 != Integer.valueOf(cpfArray[10])) {
                return false;
            }

        } else if (stringCpf.length() == 14) {
            // validação dos dígitos verificadores do CNPJ
            String[] cnpjArray = digits(stringCpf);

            int soma = 0;
            // CNPJ weights run 5,4,3,2,9,8,7,6,5,4,3,2 from the first digit: positions 11 down to
            // 4 get 2 to 9 and positions 3 down to 0 get 2 to 5.
            for (int i = 11; i >= 4; i--) {
                soma += Integer.valueOf(cnpjArray[i]) * (13 - i);
            }
            for (int i = 3; i >= 0; i--) {
                soma += Integer.valueOf(cnpjArray[i]) * (5 - i);
            }

            int digito13 = 11 - soma % 11;

            if (digito13 == 10 || digito13 == 11) {
                digito13 = 0;
            }

            if (digito13 != Integer.valueOf(cnpjArray[12])) {
                return false;
            }

            soma = 0;
            // The second pass includes digit 12 and shifts each weight up by one, giving
            // 6,5,4,3,2,9,8,7,6,5,4,3,2.
            for (int i = 12; i >= 5; i--) {
                soma += Integer.valueOf(cnpjArray[i]) * (14 - i);
            }
            for (int i = 4; i >= 0; i--) {
                soma += Integer.valueOf(cnpjArray[i]) * (6 - i);
            }

            int digito14 = 11 - soma % 11;

            if (digito14 == 10 || digito14 == 11) {
                digito14 = 0;
            }

            return digito14 == Integer.valueOf(cnpjArray[13]);
        }

        return true;
    }


    public String numberString() {
        return editText.getText().toString().replace(".", "").replace("-", "").replace("/", "");
    }

    public static String mask(String cpf) {
        StringBuilder ret = new StringBuilder("");
        int buff;
        // Up to 11 digits: groups of three joined by dots with a dash before the last two, so
        // 12345678901 becomes 123.456.789-01 and partial 1234 becomes 123.4; no separator follows
        // the final group.
        if (cpf.length() <= 11) {
            for (int i = 0; i < cpf.length(); i += buff) {
                buff = Math.min(3, cpf.length() - i);
                ret.append(cpf.substring(i, i + buff));

                if (buff == 3 && i + buff < cpf.length()) {
                    if (i + buff == 9) {
                        ret.append("-");
                    } else {
                        ret.append(".");
                    }
                }
            }
        } else {
            // Longer input uses 2-3-3-4-2 groups and keeps at most 14 digits, so 12345678000195
            // becomes 12.345.678/0001-95.
            for (int i = 0; i < cpf.length() && i < 14; i += buff) {
                if (i < 2 || i == 12) {
                    buff = Math.min(2, cpf.length() - i);
                } else if (i == 8) {
                    buff = Math.min(4, cpf.length() - i);
                } else {
                    buff = Math.min(3, cpf.length() - i);
                }
                ret.append(cpf.substring(i, i + buff));

                if (i + buff == 2) {
                    ret.append(".");
                } else if (i + buff == 8) {
                    ret.append("/");
                } else if (buff >= 3 && i + buff < cpf.length()) {
                    if (i + buff == 12) {
                        ret.append("-");
                    } else {
                        ret.append(".");
                    }
                }
            }
        }
        return ret.toString();
    }

}
