// The program's start on its host: Robolectric launches the manifest's launcher activity with the
// stand-ins running, and prints what the first screen shows (and the screen it opens over it).
// Run by the README's start command: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
package standin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity first = Robolectric.buildActivity(main, launcher).setup().get();
        settle(first);
        print("launcher " + main.getName(), first);
        Intent next = shadowOf(first).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity over = Robolectric.buildActivity(opened, next).setup().get();
            settle(over);
            print("it opens " + opened.getName(), over);
        }
    }

    /** Runs the main looper for a second, then on (10 s at the most) while the screen still shows it is loading. */
    private static void settle(Activity activity) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < 500 && (i < 50 || texts.contains("加载中...")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            texts.clear();
            collect(activity.getWindow().getDecorView(), texts);
        }
    }

    private static void print(String title, Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("== " + title + " shows: " + String.join(" | ", texts));
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
