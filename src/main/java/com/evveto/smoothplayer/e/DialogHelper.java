/*
 * Builds and immediately shows small input dialogs, one with a plain text field and one with a
 * suggestion field fed from a list of strings, and formats millisecond durations as clock text.
 * Both dialogs hand the field and its current text to an ItemBinder only when OK is pressed;
 * Cancel just dismisses.
 */
package com.evveto.smoothplayer.e;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.evveto.smoothplayer.ItemBinder;

import java.util.List;
import java.util.Locale;

public class DialogHelper {

    /**
     * Shows the dialog before returning and returns the builder rather than the dialog, so calling
     * show() on the result opens a second dialog. A null itemBinder makes OK only close the
     * dialog.
     */
    public static AlertDialog.Builder showEditDialog(Context context, String title, String hintText, String prevText,final ItemBinder itemBinder){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        final EditText editText=new EditText(context);
        editText.setHint(hintText);
        editText.setText(prevText);

        builder.setTitle(title);
        builder.setView(editText);

        builder.setNegativeButton("Cancel",null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(itemBinder!=null) itemBinder.bind(editText,editText.getText());
            }
        });

        builder.show();

        return builder;
    }

    public static AlertDialog.Builder showAutoCompleteDialog(final Context context,
                                                             String title,
                                                             String hintText,
                                                             String prevText,
                                                             List<String> items,
                                                             final ItemBinder itemBinder){
        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        final AutoCompleteTextView editText=new AutoCompleteTextView(context);
        editText.setHint(hintText);
        editText.setText(prevText);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                // the tag toggles on every click; when set, the keyboard is hidden and the suggestions are shown
                if(view.getTag()==null || view.getTag().toString().trim().equals("")) view.setTag(true);

                // First click: the tag is null and becomes true, so the keyboard hides, the list
                // drops down and the tag flips to false; the second click only flips it back to
                // true, so odd-numbered clicks open the list.
                if((boolean) view.getTag()){
                    imm.hideSoftInputFromWindow(view.getWindowToken(),0);
                    ((AutoCompleteTextView)view).showDropDown();
                }
                view.setTag(!(boolean)view.getTag());
            }
        });

        builder.setTitle(title);
        builder.setNegativeButton("Cancel",null);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(itemBinder!=null) itemBinder.bind(editText,editText.getText());
            }
        });
        // The field filters these items as the user types, showing each match as one simple text
        // row.
        ArrayAdapter adapter=new ArrayAdapter(context,android.R.layout.simple_list_item_1, items);
        editText.setAdapter(adapter);
        builder.setView(editText);

        builder.show();
        return builder;
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds, dropping anything below a second;
     * e.g. 3725000 ms gives 3725 s, so 1 h, 2 min, 5 s and "01:02:05", while 65000 ms gives
     * "01:05". The modulo 3600 keeps minutes below 60.
     */
    public static String formatDuration(long milli){
        long totalSec = milli / 1000;
        long sec = totalSec % 60;
        long min = (totalSec % 3600) / 60;
        long hour = totalSec / 3600;

        if(hour>0){
            // Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec);
        }

        return String.format(Locale.US,"%02d:%02d", min, sec);
    }
}
