/*
 * The start: runs the app as Android would, in Robolectric, with the stand-ins of stubs/ in place.
 * MainActivity is launched with the permissions granted, the BadgeService it starts is created and
 * connects to the badge stand-in, the user signs in through the stand-in Feishu page, the badge's
 * finished recording is downloaded and analysed by the server stand-ins, and the update server
 * offers a newer release. The screen is written to target/start.png and its texts are printed.
 * Run it with: mvn -q test -Dtest=Start
 */
package cn.ellevik.reception;

import android.graphics.Bitmap;
import android.view.View;

import cn.ellevik.stubs.Backend;
import cn.ellevik.stubs.BadgeDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Backend server = Run.fresh();
        server.offer(2, "1.1.0", "复盘页可以直接听原声\n修复已知问题", Files.readAllBytes(Paths.get("target/resources.ap_")));
        BadgeDevice badge = new BadgeDevice();
        badge.record(BadgeDevice.speech(16000 * 45, 7));

        MainActivity home = Run.home();
        Core core = Core.get(home);
        Run.until("the badge to connect", () -> core.badge.link == Badge.Link.READY);
        Run.signIn(home, server, Backend.WANG, "国贸店");
        Run.until("the recording's review", () -> Store.get(home).all().stream()
                .anyMatch(r -> r.stage == Store.Stage.DONE));
        Run.run(2000);

        View root = home.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap shot = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(Run.screen(home));
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
