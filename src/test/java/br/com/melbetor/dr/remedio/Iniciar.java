/*
 * Starts the app through its launcher under Robolectric with native graphics on a fixed 360x640dp
 * xhdpi screen. It prints every visible non-empty text in tree order and writes a PNG of the whole
 * window to target/tela-inicial.png.
 */
package br.com.melbetor.dr.remedio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app from its launcher with the stand-in servers, prints what is on screen
 * and saves a screenshot. Run it with: mvn -B test -Dtest=Iniciar
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Iniciar extends AppTestBase {

    @Test
    public void iniciar() throws Exception {
        iniciarPeloLauncher();
        View tela = activity.getWindow().getDecorView();
        medir(tela);
        ocioso();

        System.out.println("=== Na tela ===");
        imprimirTextos(tela);

        // The bitmap takes the decor view's measured size, so measuring must come first; a zero
        // width or height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(tela.getWidth(), tela.getHeight(), Bitmap.Config.ARGB_8888);
        tela.draw(new Canvas(bitmap));
        File arquivo = new File("target/tela-inicial.png");
        FileOutputStream saida = new FileOutputStream(arquivo);
        // PNG is lossless, so the quality argument of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, saida);
        saida.close();
        System.out.println("Captura de tela: " + arquivo.getAbsolutePath());
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE, or that has no area on screen,
     * ends the walk for its whole subtree. As a result, texts on pages scrolled out of view are
     * not printed.
     */
    private static void imprimirTextos(View view) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
