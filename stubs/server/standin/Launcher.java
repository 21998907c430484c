// Stand-in for tapping the app's icon: starts the stand-in server, points the app at it and opens
// FullscreenActivity with the launcher intent under Robolectric, then prints the screen it opens.
// Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
//      [-Dlauncher.email=... -Dlauncher.password=...]
package standin;

import android.content.Intent;
import android.os.Looper;

import com.zaltazo.FullscreenActivity;
import com.zaltazo.Utils.DataProcessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: named so that surefire's default includes skip it. With -Dlauncher.email (and
 * -Dlauncher.password) the credentials are saved first, as a previous sign-in would have.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        StandInServer server = StandInServer.start();
        server.pointApp();
        try {
            String email = System.getProperty("launcher.email");
            if (email != null && email.length() > 0) {
                DataProcessor dataProcessor = new DataProcessor(RuntimeEnvironment.getApplication());
                dataProcessor.setString(DataProcessor.email, email);
                dataProcessor.setString(DataProcessor.password, System.getProperty("launcher.password", ""));
            }

            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Robolectric.buildActivity(FullscreenActivity.class, intent).setup();

            // The sign-in reply arrives on OkHttp's thread and is handed to the main looper.
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            Intent next = application.getNextStartedActivity();
            for (int i = 0; next == null && i < 300; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                next = application.getNextStartedActivity();
            }
            if (next == null) {
                System.out.println("Launcher: FullscreenActivity opened no screen");
            }
            while (next != null) {
                System.out.println("Launcher: opened " + next.getComponent().getClassName());
                next = application.getNextStartedActivity();
            }
        } finally {
            server.shutdown();
        }
    }
}
