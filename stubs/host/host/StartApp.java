// The README's start command (mvn test -Dtest=StartApp), not a test: starts the image server, then
// the app as the host does (App, then MainActivity through Robolectric.buildActivity), waits for
// the home feed, prints what the home screen shows and saves it as target/home.png.
package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.selrovo.todayanimeimage.HomeData;
import com.selrovo.todayanimeimage.MainActivity;
import com.selrovo.todayanimeimage.PublicData;
import com.selrovo.todayanimeimage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        ImageServer server = new ImageServer(app.getString(R.string.host), app.getString(R.string.aes_key));
        server.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            long deadline = System.currentTimeMillis() + 20000;
            while (PublicData.imgs_vertical.isEmpty() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
            for (int i = 0; i < 100; i++) {    // let the thumbs arrive
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            TabLayout tabs = activity.findViewById(R.id.tab_layout);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                System.out.println("tab: " + tabs.getTabAt(i).getText().toString().trim() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
            }
            ListView list = activity.findViewById(R.id.main);
            for (int i = list.getHeaderViewsCount(); i < Math.min(list.getCount(), 4); i++) {
                StringBuilder row = new StringBuilder("row " + i + ":");
                for (HomeData data : (List<HomeData>) list.getItemAtPosition(i)) {
                    row.append("  ").append(data.getDay()).append("/").append(data.getMonth()).append(" ").append(data.getTitle()).append(" (").append(data.getAuthor()).append(")");
                }
                System.out.println(row);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("home screen saved to target/home.png");
        } finally {
            server.stop();
        }
    }
}
