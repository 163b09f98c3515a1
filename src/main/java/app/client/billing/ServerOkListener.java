/*
 * The OK button only dismisses the dialog; ServerSelectListener has already stored the picked row
 * when it was tapped.
 */
package app.client.billing;

import android.content.DialogInterface;

import com.zentevik.edgewise.MenuActivity;

public class ServerOkListener implements DialogInterface.OnClickListener {
    public final MenuActivity menuActivity;

    public ServerOkListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
