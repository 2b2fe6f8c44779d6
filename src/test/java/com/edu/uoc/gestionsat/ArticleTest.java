/*
 * Robolectric tests of recording, searching and editing articles, run against a fresh in-memory
 * backend before each test. Articles are entered through the nuevoArticulo screen and found
 * through the buscar screen. The stored rows are then checked directly on the backend with
 * Backend.row. The spinner position chooses the search field, as the terms array of the search
 * test shows: 0 tracking number, 1 date, 2 name, 3 client, 4 fault description.
 */
package com.edu.uoc.gestionsat;

import static com.edu.uoc.gestionsat.AccountTest.fill;
import static com.edu.uoc.gestionsat.AccountTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest {
    /**
     * Tracking numbers restart at 1 in every test because the Articulo table starts empty.
     */
    @Before
    public void backend() throws Exception {
        Backend.start();
    }

    /**
     * The client and fault description are fixed; the test waits until the screen finishes, which
     * happens only after a successful save.
     */
    private void record(String nombre, String url) {
        nuevoArticulo screen = fill(nuevoArticulo.class, R.id.guardar, R.id.nombre, nombre, R.id.cliente, "Ana 600111222",
                R.id.descripcionAv, "No enciende", R.id.url, url);
        Backend.until(screen::isFinishing);
    }

    private static String text(buscar screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Searches by the spinner entry at the given position; with one match, waits for the record. */
    private buscar search(int field, String term, boolean one) {
        buscar screen = Robolectric.buildActivity(buscar.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(field);
        ((EditText) screen.findViewById(R.id.buscar)).setText(term);
        // Clears earlier toasts so that the wait below cannot end on a toast left over from an
        // earlier step.
        ShadowToast.reset();
        screen.findViewById(R.id.btnb).performClick();
        Backend.until(() -> one ? screen.findViewById(R.id.enombre).getVisibility() == View.VISIBLE : ShadowToast.getTextOfLatestToast() != null);
        return screen;
    }

    @Test
    public void newArticleGetsTheNextTrackingNumber() {
        // Two saves give counts 0 and 1, so the second article gets tracking number 2.
        record("Movil", "");
        record("Tablet", "");
        assertEquals("Artículo guardado. Num. Seguimiento: 2", ShadowToast.getTextOfLatestToast());
        Map row = Backend.row("numSeg='2'");
        assertEquals("Tablet", row.get("nombre"));
        assertEquals("Ana 600111222", row.get("cliente"));
        assertEquals("No enciende", row.get("descripcionAv"));
        assertEquals("", row.get("descripcionRep"));
        // A new article starts as not repaired, with an empty repair description and the empty
        // picture link it was given.
        assertEquals(false, row.get("reparado"));
        assertEquals("", row.get("url"));
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), row.get("fecha"));
    }

    @Test
    public void emptyFieldRecordsNothing() {
        // The fault description is left empty, so nothing is saved and the screen stays open.
        nuevoArticulo screen = fill(nuevoArticulo.class, R.id.guardar, R.id.nombre, "Movil", R.id.cliente, "Ana");
        assertEquals("Rellenar todos los campos", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // A name search then reports zero articles, which shows that the refused input stored no
        // row.
        search(2, "", false);
        assertEquals("0 articulos encontrados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchByEachFieldShowsTheRecordAndPicture() throws Exception {
        // A 4x4 PNG is served from a loopback server on a port chosen by the system (port 0), so
        // that the article's picture link can be loaded.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer pictures = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pictures.createContext("/movil.png", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        pictures.start();
        record("Movil", "http://127.0.0.1:" + pictures.getAddress().getPort() + "/movil.png");
        // One term for each spinner position; the date term is today's day and month, which is the
        // start of the stored date.
        String[] terms = {"1", new SimpleDateFormat("dd/MM").format(new Date()), "Mov", "Ana", "No enc"};
        for (int field = 0; field < terms.length; field++) {
            buscar screen = search(field, terms[field], true);
            assertEquals("Movil", text(screen, R.id.enombre));
            assertEquals("Ana 600111222", text(screen, R.id.ecliente));
            assertEquals("No enciende", text(screen, R.id.edesc));
            // An article that is not repaired shows its switch as "Averiado".
            assertEquals("Averiado", text(screen, R.id.switchrep));
            // The found record is shown read-only until Editar is pressed.
            assertFalse(screen.findViewById(R.id.enombre).isEnabled());
            ImageView picture = (ImageView) screen.findViewById(R.id.imageEdit);
            // The picture arrives asynchronously, so the test waits until the image view has a
            // drawable.
            Backend.until(() -> picture.getDrawable() != null);
        }
        pictures.stop(0);
    }

    @Test
    public void emptyColumnShowsAsEmptyText() {
        // A row saved directly with a null repair description and without fecha, descripcionAv,
        // reparado or url.
        Map<String, Object> radio = new HashMap<>();
        radio.put("numSeg", "1");
        radio.put("nombre", "Radio");
        radio.put("cliente", "Luis");
        radio.put("descripcionRep", null);
        Backend.save(radio);
        // A null column shows as an empty text in the single-record view.
        assertEquals("", text(search(0, "1", true), R.id.edescTec));
        // A second "Radio" article makes the name search find two rows, so the list view shows the
        // null column as nothing after the "=".
        record("Radio B", "");
        assertTrue(text(search(2, "Radio", false), R.id.variosEncontrados).contains("Desc. de la reparación = \n"));
    }

    @Test
    public void searchWithSeveralListsThemAndWithNoneCountsZero() {
        record("Movil A", "");
        record("Movil B", "");
        buscar several = search(2, "Movil", false);
        assertEquals("2 articulos encontrados", ShadowToast.getTextOfLatestToast());
        assertTrue(text(several, R.id.variosEncontrados).contains("nombre = Movil A"));
        // Movil B, the second article, is listed with tracking number 2, and not-repaired articles
        // show as "NO".
        assertTrue(text(several, R.id.variosEncontrados).contains("Numero de seguimiento = 2"));
        assertTrue(text(several, R.id.variosEncontrados).contains("reparado = NO"));

        buscar none = search(2, "Tablet", false);
        assertEquals("0 articulos encontrados", ShadowToast.getTextOfLatestToast());
        // With no match, neither the list nor the single-record fields become visible.
        assertEquals(View.INVISIBLE, none.findViewById(R.id.variosEncontrados).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.enombre).getVisibility());
    }

    /** Records one article, finds it by tracking number, edits it and asks to save. */
    private buscar editAndSave() {
        record("Movil", "");
        buscar screen = search(0, "1", true);
        screen.findViewById(R.id.btne).performClick();
        ((EditText) screen.findViewById(R.id.enombre)).setText("Movil X1");
        ((EditText) screen.findViewById(R.id.edescTec)).setText("Pantalla cambiada");
        ((Switch) screen.findViewById(R.id.switchrep)).setChecked(true);
        screen.findViewById(R.id.btng).performClick();
        return screen;
    }

    /**
     * Clicks a button of the latest dialog and runs the work the click posted to the main looper.
     */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editAndSaveUpdatesTheRow() {
        buscar screen = editAndSave();
        // The client was not edited, so the update keeps its stored value while the edited columns
        // change.
        answer(DialogInterface.BUTTON_POSITIVE);
        Backend.until(screen::isFinishing);
        assertEquals("Artículo modificado", ShadowToast.getTextOfLatestToast());
        assertEquals(menu.class.getName(), next(screen));
        Map row = Backend.row("numSeg='1'");
        assertEquals(true, row.get("reparado"));
        assertEquals("Movil X1", row.get("nombre"));
        assertEquals("Pantalla cambiada", row.get("descripcionRep"));
        assertEquals("Ana 600111222", row.get("cliente"));
    }

    @Test
    public void saveWithoutTogglingKeepsTheRepairStateOfTheRecordShown() {
        // The switch is turned on for article 1, but article 2 is then loaded without saving. The
        // save of article 2 must store the repair state shown for article 2, which is false, not
        // the switch change left over from article 1.
        record("Movil", "");
        record("Tablet", "");
        buscar screen = search(0, "1", true);
        screen.findViewById(R.id.btne).performClick();
        ((Switch) screen.findViewById(R.id.switchrep)).setChecked(true);
        ((EditText) screen.findViewById(R.id.buscar)).setText("2");
        screen.findViewById(R.id.btnb).performClick();
        // Waits until the second search has replaced the record on screen.
        Backend.until(() -> text(screen, R.id.enombre).equals("Tablet"));
        screen.findViewById(R.id.btne).performClick();
        ((EditText) screen.findViewById(R.id.enombre)).setText("Tablet X");
        screen.findViewById(R.id.btng).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Backend.until(screen::isFinishing);
        Map row = Backend.row("numSeg='2'");
        assertEquals("Tablet X", row.get("nombre"));
        assertEquals(false, row.get("reparado"));
    }

    @Test
    public void dialogNoOrAFailedSaveKeepsEditing() {
        buscar screen = editAndSave();
        // Answering No shows "Cancelado", keeps editing on, with Guardar visible and the fields
        // enabled, and leaves the stored row as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Cancelado", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btng).getVisibility());
        assertTrue(screen.findViewById(R.id.enombre).isEnabled());
        assertEquals("Movil", Backend.row("numSeg='1'").get("nombre"));

        // With the backend stopped, the confirmed save fails.
        Backend.server.stop();
        screen.findViewById(R.id.btng).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Backend.until(() -> "Error al guardar el artículo".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());
        // After the failed save, the screen stays open and the edited text is kept.
        assertEquals("Movil X1", text(screen, R.id.enombre));
    }
}
