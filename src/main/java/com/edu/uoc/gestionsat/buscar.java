/*
 * Searches the Backendless "Articulo" table by a field picked in the spinner, and lets the user
 * edit a record when the search finds exactly one. The Search click builds a where clause and
 * queries asynchronously. A single result fills locked input fields and stores objectId, fecha,
 * url, numSeg and reparado in activity fields. Zero or several results hide those inputs and list
 * the matches as text. Edit unlocks the inputs and reveals Save, which asks for confirmation,
 * fetches the record again by the stored objectId, copies the edited values onto it and saves it.
 * Save therefore depends on an earlier single-result search, and a later search overwrites the
 * stored state.
 */
package com.edu.uoc.gestionsat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Fields carry state between the click listeners and the asynchronous callbacks, which run after
 * onCreate has returned; the search callback writes most of them and the save path reads them.
 */
public class buscar extends AppCompatActivity {
    Button   btnBuscar,btnEdit,btnGuardar;

    /**
     * objectId is written only by the single-result path and read by Save; articulo, descAv,
     * descRep and nombreCliente are read from the inputs when Save is clicked; whereClause and
     * atributoBuscado are rebuilt on each search.
     */
    String textoSpinner, cadenaBuscar, articulo,descAv,descRep,nombreCliente,objectId,fecha,whereClause,atributoBuscado,url;
    Integer numSeg;
    /**
     * Set when a single result is loaded, and then by the switch listener.
     */
    Boolean reparado;
    Switch switchReparado;
    TextView tvArticulo,tvDescAv,tvDescTec,tvCliente,tvVariosEncontrados;
    EditText etBuscar,etArticulo,etDesc,etDescTec,etCliente;
    Spinner spinner;
    /**
     * Shared by both result loops. A null entry value becomes empty text.
     */
    String valueText="";
    ImageView imagen;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar);
        btnBuscar=(Button)findViewById(R.id.btnb);
        btnEdit =(Button)findViewById(R.id.btne);
        btnGuardar =(Button)findViewById(R.id.btng);
        spinner=(Spinner)findViewById(R.id.spinner);

        String[] campoBuscar={"Num. Seguimiento(PARA EDITAR DATOS)","Fecha entrada","Articulo","Datos cliente","Descripción avería"};
        spinner.setAdapter(new ArrayAdapter(this,R.layout.spinner_item,campoBuscar));
        etBuscar=(EditText)findViewById(R.id.buscar);
        etArticulo=(EditText)findViewById(R.id.enombre);
        etDesc=(EditText)findViewById(R.id.edesc);
        etDescTec=(EditText)findViewById(R.id.edescTec);
        tvArticulo=(TextView)findViewById(R.id.textViewNombre) ;
        tvDescAv=(TextView)findViewById(R.id.textViewDescAv) ;
        tvDescTec=(TextView)findViewById(R.id.textViewDescTec) ;
        tvCliente=(TextView)findViewById(R.id.textViewCliente);
        tvVariosEncontrados=(TextView)findViewById(R.id.variosEncontrados);
        etCliente=(EditText)findViewById(R.id.ecliente);
        switchReparado=(Switch)findViewById(R.id.switchrep);
        imagen =(ImageView)findViewById(R.id.imageEdit) ;
        // Starts on numSeg to match the spinner's first entry, so a search made before any change
        // of selection still has a column to query.
        atributoBuscado="numSeg";

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); //cierra el teclado
                imm.hideSoftInputFromWindow(etBuscar.getWindowToken(), 0);

                // Save is hidden on every new search and comes back only through Edit, so it does
                // not stay on screen while a different result is loaded.
                btnGuardar.setVisibility(View.INVISIBLE);

                // The selected label is mapped to an index and then to a column name; for example
                // "Articulo" gives 2 and then "nombre". A label not listed gives -1, which no case
                // of the second switch matches, so atributoBuscado keeps the column of the
                // previous search.
                int campo_buscar=0;

                textoSpinner=spinner.getSelectedItem().toString();
                cadenaBuscar =etBuscar.getText().toString();


                switch (textoSpinner) {
                    case "Num. Seguimiento(PARA EDITAR DATOS)" :
                        campo_buscar = 0;
                        break;
                    case "Fecha entrada" :
                        campo_buscar = 1;
                        break;
                    case "Articulo" :
                        campo_buscar = 2;
                        break;
                    case "Datos cliente":
                        campo_buscar = 3;
                        break;
                    case "Descripción avería" :
                        campo_buscar = 4;
                        break;
                    default:
                        campo_buscar = -1;
                        break;
                }

                switch (campo_buscar)
                {
                    case 0:
                        atributoBuscado = "numSeg";
                        break;
                    case 1:
                        atributoBuscado = "fecha";
                        break;
                    case 2:
                        atributoBuscado = "nombre";
                        break;
                    case 3:
                        atributoBuscado = "cliente";
                        break;
                    case 4:
                        atributoBuscado = "descripcionAv";
                        break;
                }

                String cadenaSegura = cadenaBuscar.replace("'", "''"); //escapa las comillas simples para la consulta
                // numSeg is matched exactly and every other column by prefix: searching 12 by
                // tracking number gives numSeg='12', while Tel by article gives nombre LIKE'Tel%',
                // matching names that start with Tel. An input such as O'Neil becomes O''Neil
                // inside the quotes.
                if(atributoBuscado.equals("numSeg"))
                {
                    whereClause = atributoBuscado+"='"+cadenaSegura+"'";
                }
                else
                    {
                    whereClause = atributoBuscado +" LIKE'" + cadenaSegura+ "%'";
                }

                // The builder carries only the where clause, so page size and sort order are
                // whatever Backendless applies by default.
                DataQueryBuilder queryBuilder = DataQueryBuilder.create();
                queryBuilder.setWhereClause( whereClause);


                Backendless.Data.of( "Articulo" ).find( queryBuilder, new AsyncCallback<List<Map>>() { //Consigue el articulo de backendless

                    public void handleResponse(List<Map> ArticulosEncontrados )
                    {

                        // Exactly one match opens the detail view; zero matches and several
                        // matches both go to the list branch below.
                        if(ArticulosEncontrados.size()==1)
                        {
                            //muestra los datos en la activity para modificar/editar

                            tvArticulo.setVisibility(view.VISIBLE);
                            tvDescAv.setVisibility(view.VISIBLE);
                            tvDescTec.setVisibility(view.VISIBLE);
                            tvCliente.setVisibility(view.VISIBLE);
                            btnEdit.setVisibility(view.VISIBLE);
                            imagen.setVisibility(view.VISIBLE);
                            tvVariosEncontrados.setVisibility(view.INVISIBLE);


                            // The outer loop runs once here because the list holds one map. Each
                            // column key routes its text to an input or a field, and keys not
                            // named in the switch are skipped. Inputs are filled while disabled,
                            // so nothing can be changed before Edit is pressed.
                            for( Map<String,Object> map : ArticulosEncontrados){
                                for (Map.Entry<String, Object> entry : map.entrySet()) {//Vamos a recorrer el mapa que es lo que recogemos de backendless

                                    String key = entry.getKey();
                                    Object value = entry.getValue();
                                    // A null column value becomes empty text, so the inputs show
                                    // blanks rather than the word null.
                                    valueText = Objects.toString(value, "");

                                    switch (key)
                                    {
                                        case "fecha":
                                            fecha=valueText;
                                            break;
                                        case "objectId":
                                            // Kept for Save, which looks the record up again by
                                            // this id.
                                            objectId=valueText;
                                            break;
                                        case "cliente":
                                            etCliente.setEnabled(false);
                                            etCliente.setVisibility(view.VISIBLE);
                                            etCliente.setText(valueText);
                                            break;
                                        case "descripcionRep":
                                            etDescTec.setEnabled(false);
                                            etDescTec.setVisibility(view.VISIBLE);
                                            etDescTec.setText(valueText);
                                            break;
                                        case "descripcionAv":
                                            etDesc.setEnabled(false);
                                            etDesc.setVisibility(view.VISIBLE);
                                            etDesc.setText(valueText);
                                            break;
                                        case "nombre":
                                            etArticulo.setEnabled(false);
                                            etArticulo.setVisibility(view.VISIBLE);
                                            etArticulo.setText(valueText);
                                            break;
                                        case "url":
                                            url=valueText;
                                            new DownloadImageTask(imagen).execute(valueText); //recogemos la imagen desde el link
                                            break;
                                        case "numSeg":
                                            // Assumes the stored text is a plain integer; any
                                            // other text makes parseInt throw. No number leaves null.
                                            numSeg = valueText.isEmpty() ? null : Integer.parseInt(valueText);
                                            Log.i("MPP", "total objects in the Order table - " + numSeg);
                                            break;
                                        case "reparado":
                                            switchReparado.setEnabled(false);
                                            switchReparado.setVisibility(view.VISIBLE);
                                            // Only the exact text true counts as repaired; false,
                                            // empty or any other text gives false.
                                            reparado = valueText.equals("true");
                                            switchReparado.setChecked(reparado);
                                            // valueText is reused as the switch label; because
                                            // setChecked can call the change listener first, this
                                            // label is the one left shown after loading.
                                            if(reparado)
                                            {
                                                valueText="Reparado";
                                            }
                                            else
                                            {
                                                valueText="Averiado";
                                            }
                                            switchReparado.setText(valueText);
                                            break;

                                    }
                                }

                            }
                        }

                        else
                        {
                            // Reached for zero results as well as for two or more; the toast shows
                            // the count, for example "0 articulos encontrados" when nothing
                            // matches.
                            Toast.makeText(buscar.this,ArticulosEncontrados.size()+" articulos encontrados",Toast.LENGTH_LONG).show();
                            String listaArt="";
                            // The list view is hidden first and shown again only when there is at
                            // least one match, so an empty search leaves no old list on screen.
                            tvVariosEncontrados.setVisibility(view.INVISIBLE);
                            if(ArticulosEncontrados.size()!=0) {
                                tvVariosEncontrados.setVisibility(view.VISIBLE);
                            }
                            // All detail inputs, labels, Edit and the image are hidden, so Edit
                            // cannot be pressed while a list of matches is shown.
                            etArticulo.setVisibility(view.INVISIBLE);
                            etDesc.setVisibility(view.INVISIBLE);
                            etDescTec.setVisibility(view.INVISIBLE);
                            etCliente.setVisibility(view.INVISIBLE);
                            switchReparado.setVisibility(view.INVISIBLE);
                            btnEdit.setVisibility(view.INVISIBLE);
                            imagen.setVisibility(view.INVISIBLE);
                            tvArticulo.setVisibility(view.INVISIBLE);
                            tvDescAv.setVisibility(view.INVISIBLE);
                            tvDescTec.setVisibility(view.INVISIBLE);
                            tvCliente.setVisibility(view.INVISIBLE);

                            // Builds one text block for all matches. For each record only seven
                            // columns are printed, as label = value lines in the map's own order.
                            // Three column names are swapped for readable labels and the rest are
                            // printed as stored, with a dashed line after each record.
                            for( Map<String,Object> map : ArticulosEncontrados)
                            {
                                for (Map.Entry<String, Object> entry : map.entrySet()) //Mostramos una lista de los articulos encontrados con sus datos pero no la imagen, para que el usuario pueda elegir cual es el artículo a editar
                                {
                                    String key = entry.getKey();
                                    if (key.equals("nombre") || key.equals("cliente") || key.equals("descripcionAv") || key.equals("descripcionRep")||key.equals("numSeg")||key.equals("reparado")||key.equals("fecha"))
                                    {
                                        Object value = entry.getValue();
                                        valueText = Objects.toString(value, "");
                                        Log.i("MAPP", "total objects in the Order table - " + value);

                                        switch (key) {

                                            case "numSeg":
                                                key = "Numero de seguimiento";
                                                break;

                                            case "descripcionAv":
                                                key = "Desc. de la avería";
                                                break;

                                            case "descripcionRep":
                                                key = "Desc. de la reparación";
                                                break;

                                        }
                                        if(valueText =="true")
                                        {
                                            valueText="SI";
                                        }
                                        else if(valueText=="false")
                                        {
                                            valueText="NO";
                                        }

                                        listaArt += key + " = " + valueText + "\n";
                                        tvVariosEncontrados.setVisibility(View.VISIBLE);
                                        // The view is updated after every line with the growing
                                        // text, so it ends up showing the full list; the dashed
                                        // line after the last record is appended after the last
                                        // update and so does not appear.
                                        tvVariosEncontrados.setText(listaArt);

                                    }

                                }
                                listaArt+="--------------------------"+"\n\n";
                            }
                        }


                    }
                    // Any query failure, such as a where clause the server rejects, shows one
                    // generic toast and leaves the views as they were.
                    public void handleFault(BackendlessFault fault )
                    {
                        Toast.makeText(buscar.this, "ERROR!! Datos incorrectos",Toast.LENGTH_LONG).show();
                    }
                });

            }

        });

        // Edit is visible only after a single-result search; it swaps itself for Save and unlocks
        // the four text inputs and the switch.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnEdit.setVisibility(View.INVISIBLE);
                btnGuardar.setVisibility(View.VISIBLE);
                etArticulo.setEnabled(true);
                etDesc.setEnabled(true);
                etDescTec.setEnabled(true);
                etCliente.setEnabled(true);
                switchReparado.setEnabled(true);
            }
        });

        // Loading a record sets the switch's checked state and then its text; user toggles change
        // reparado and the text.
        switchReparado.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // After Edit unlocks the switch, each toggle sets reparado here, and that value is
                // what Save writes.
                if (isChecked) {
                    switchReparado.setText("Articulo reparado");
                    reparado=true;
                } else {
                    switchReparado.setText("Articulo averiado");
                    reparado=false;
                }

            }

        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               // The four texts are read when Save is clicked, before the dialog; reparado is read
               // later, when the fetched record arrives.
               articulo=etArticulo.getText().toString();
               descAv=etDesc.getText().toString();
               descRep=etDescTec.getText().toString();
               nombreCliente=etCliente.getText().toString();

                AlertDialog.Builder dialog = new AlertDialog.Builder(buscar.this);
                dialog.setMessage("¿Guardar cambios?");
                // Not cancelable, so the dialog closes only through Si or No.
                dialog.setCancelable(false);
                dialog.setPositiveButton("Si",new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // One responder handles the save result; the fetch fault below also
                           // forwards to it, so both kinds of failure show the same toast.
                           final AsyncCallback<Articulo> updateResponder = new AsyncCallback<Articulo>() {
                               @Override
                               public void handleResponse( Articulo savedArticle ) {

                                   System.out.println( "articulo after update "+savedArticle.getNombre() );
                                   Toast.makeText(buscar.this,"Artículo modificado",Toast.LENGTH_LONG).show();

                                   // Only a saved change returns to the menu. CLEAR_TOP with
                                   // SINGLE_TOP returns to an existing menu instance instead of
                                   // stacking a new one.
                                   Intent menu = new Intent(getBaseContext(),menu.class);
                                   startActivity(menu.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                                   finish();
                               }

                               // On a fault of the fetch or the save the screen stays, with the
                               // edited fields and Save, so the user can try again.
                               @Override
                               public void handleFault( BackendlessFault backendlessFault ) {

                                   System.out.println( "Server reported an error - " + backendlessFault.getMessage() );
                                   Toast.makeText(buscar.this,"Error al guardar el artículo",Toast.LENGTH_LONG).show();
                               }
                           };

                           Backendless.Persistence.of(Articulo.class).findById(objectId,new AsyncCallback<Articulo>(){ //Cogemos el objeto de backendless con el metodo findById y la id que teníamos
                               @Override
                               public void handleResponse(Articulo article) {
                                   System.out.println("Loaded object. Name - " + article.getNombre());

                                   // Only these five properties are replaced; every other property
                                   // of the fetched record keeps the value findById returned.
                                   article.setNombre(articulo);
                                   article.setCliente(nombreCliente);
                                   article.setDescripcionAv(descAv);
                                   article.setDescripcionRep(descRep);
                                   article.setReparado(reparado);



                                   Backendless.Data.of( Articulo.class ).save( article, updateResponder ); //Guardamos el articulo en backendless
                               }
                               @Override
                               public void handleFault(BackendlessFault backendlessFault) {
                                   // Routes a fetch failure to the save responder's fault handler.
                                   updateResponder.handleFault(backendlessFault);

                               }

                           });



                       }
                   });
                dialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // No sends nothing; the inputs stay unlocked and Save stays visible, so
                        // the user can keep editing.
                        dialog.cancel();
                        Toast.makeText(buscar.this, "Cancelado", Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show();





            }
        });


    }

    /**
     * Downloads one image off the main thread in doInBackground, then hands the bitmap in
     * onPostExecute, which runs on the main thread, to the ImageView given to the constructor.
     * Each url in a loaded record starts a new task.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) { //Con este metodo cogemos la imagen desde la Url y la ponemos en un bitmap
            // Only the first url passed to execute is used.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // Any failure to open or read the URL is caught below and results in null. The stream is
            // closed either way.
            try (InputStream in = new java.net.URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) { //Una vez que tenemos el bitmap de la imagen se la asignamos al imageview
            // A download failure arrives as null, which clears the view's image rather than
            // keeping the previous one.
            bmImage.setImageBitmap(result);
        }
    }

}
