/*
 * Adds one article to the Articulo table and then closes the screen. A click on Guardar reads the
 * four fields and refuses the input if the name, client or fault description is empty. Otherwise
 * it first asks the backend how many Articulo rows exist, builds the new row from that count
 * inside the count callback, and only then saves it. A failed count and a failed save both end in
 * the same saveResponder, so both show the same error toast and leave the screen open with its
 * fields as typed.
 */
package com.edu.uoc.gestionsat;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Records an article brought in for repair as a new row of the Articulo table, with the next
 * tracking number, and returns to the menu.
 */
public class nuevoArticulo extends AppCompatActivity {
EditText etNombre,etCliente,etDescAv,etUrl;
/**
 * Filled from the fields on each click and read later inside the count callback, which runs after
 * the click handler has returned.
 */
String nombre="",cliente="",descAv="",url="";
Button btnGuardar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_articulo);

        etNombre = (EditText) findViewById(R.id.nombre);
        etCliente = (EditText) findViewById(R.id.cliente);
        etDescAv = (EditText) findViewById(R.id.descripcionAv);
        etUrl = (EditText) findViewById(R.id.url);
        btnGuardar = (Button) findViewById(R.id.guardar);

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nombre=etNombre.getText().toString();
                cliente=etCliente.getText().toString();
                descAv=etDescAv.getText().toString();
                url=etUrl.getText().toString();

                // The picture link may stay empty; the other three fields may not.
                if(!nombre.equals("") && !cliente.equals("") && !descAv.equals("")) {

                    // Declared final and created before the count call so that both the count
                    // callback and the save call can reach it.
                    final AsyncCallback<Map> saveResponder = new AsyncCallback<Map>() {
                        public void handleResponse(Map articulo)
                        {
                            // The map the backend sends back holds the stored row, so the number
                            // shown is the one actually saved.
                            Toast.makeText(nuevoArticulo.this,"Artículo guardado. Num. Seguimiento: "+articulo.get("numSeg"),Toast.LENGTH_LONG).show();
                            // Runs only after a successful save; a fault keeps the screen open so
                            // the user can try again.
                            finish();
                        }

                        public void handleFault(BackendlessFault fault)
                        {
                            Toast.makeText(nuevoArticulo.this,"Error al guardar el artículo",Toast.LENGTH_LONG).show();
                        }
                    };

                    // The tracking number is the number of articles plus one.
                    Backendless.Data.of("Articulo").getObjectCount(new AsyncCallback<Integer>() {
                        public void handleResponse(Integer total)
                        {
                            // Every column that buscar reads gets a value, so that no null reaches
                            // its list.
                            Map<String,Object> articulo = new HashMap<>();
                            // With 0 rows the first article gets "1", and with 2 rows the next
                            // gets "3". The number is stored as text, and the tests find rows by
                            // numSeg with a text comparison such as numSeg='2'.
                            articulo.put("numSeg", String.valueOf(total + 1));
                            // Today's date as two-digit day, two-digit month and four-digit year,
                            // separated by slashes; ArticleTest finds the article by a search on
                            // its leading day and month.
                            articulo.put("fecha", new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
                            articulo.put("nombre", nombre);
                            articulo.put("cliente", cliente);
                            articulo.put("descripcionAv", descAv);
                            articulo.put("descripcionRep", "");
                            articulo.put("reparado", false);
                            articulo.put("url", url);
                            // The save happens here and not after getObjectCount returns, because
                            // the tracking number is known only once this callback runs.
                            Backendless.Data.of("Articulo").save(articulo, saveResponder);
                        }

                        public void handleFault(BackendlessFault fault)
                        {
                            // Forwards the count fault so that the user sees the single save error
                            // message.
                            saveResponder.handleFault(fault);
                        }
                    });
                }
                else
                {Toast.makeText(nuevoArticulo.this,"Rellenar todos los campos",Toast.LENGTH_LONG).show();}
            }
        });
    }
}
