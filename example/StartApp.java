import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belteria.qifteli.AppHost;
import com.belteria.qifteli.R;
import com.belteria.qifteli.activities.SongListActivityNew;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a user does, from its launcher activity, under Robolectric:
 *   mvn -q test -Dtest=StartApp [-Dlanguage=sq]
 * It does the host's part (time, starting the activities the app asks for), answers the language
 * dialog, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = AppHost.openSplash();
        ViewGroup splashLayout = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Splash: " + ((TextView) splashLayout.getChildAt(1)).getText());
        AppHost.idle(3000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + text(dialog, cn.pedant.SweetAlert.R.id.title_text)
                    + " - " + text(dialog, cn.pedant.SweetAlert.R.id.content_text));
            boolean albanian = "sq".equals(System.getProperty("language"));
            int button = albanian ? cn.pedant.SweetAlert.R.id.cancel_button : cn.pedant.SweetAlert.R.id.confirm_button;
            System.out.println("Tapped: " + text(dialog, button));
            dialog.findViewById(button).performClick();
        }

        FragmentActivity list = (FragmentActivity) AppHost.follow(splash);
        // The song list asks the server for its default songs in the background.
        long fetched = System.nanoTime() + 2_000_000_000L;
        AppHost.waitFor(() -> System.nanoTime() > fetched);
        TabLayout tabs = list.findViewById(R.id.tabs);
        int tab = 0;
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (!(fragment instanceof SongListActivityNew.SimpleFragment)) {
                continue;
            }
            System.out.println("Tab \"" + tabs.getTabAt(tab++).getText() + "\":");
            ListView songs = fragment.getView().findViewById(R.id.listSongs);
            for (int i = 0; i < songs.getAdapter().getCount(); i++) {
                System.out.println("  " + songs.getAdapter().getItem(i));
            }
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
