package com.zenradex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start (README): the stand-in server, then MainActivity as the launcher starts it; the splash loads the course,
 * and the screen reached is drawn to target/start.png and its texts are printed. Not a test: surefire runs it only
 * when named (-Dtest=Start).
 */
public class Start extends ScreenTest {

    @Test
    public void start() throws Exception {
        final MainActivity activity = launch();
        waitFor("the home screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE;
            }
        });
        idle(3000);

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Screen drawn to " + file.getAbsolutePath() + "; its texts:");
        for (String text : texts(root))
            System.out.println("  " + text);
    }
}
