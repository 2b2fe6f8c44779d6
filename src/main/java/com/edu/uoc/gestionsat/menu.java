/*
 * Main menu of the app: onCreate initializes the Backendless SDK with an application id and key,
 * then wires three buttons. They open the new-article screen, open the search screen, or close the
 * session and go to the login screen. Screens started from here make their Backendless calls after
 * this initialization.
 */
package com.edu.uoc.gestionsat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

public class menu extends AppCompatActivity {

    Button btnArticuloNuevo, btnBuscar,  btnCerrar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        String applicationId="YOUR_APPLICATION_ID"; //Conexion a backendless//
        String secretKey="YOUR_SECRET_KEY";
        // Runs on every creation of this activity, before any button can be pressed.
        Backendless.initApp(getApplicationContext(),applicationId,secretKey);

        btnArticuloNuevo = (Button) findViewById(R.id.btnnuevo);
        btnBuscar = (Button) findViewById(R.id.btnbuscar);
        btnCerrar = (Button) findViewById(R.id.btncerrar);

        btnArticuloNuevo.setOnClickListener(new View.OnClickListener() { //Ir a la activity para añadir un nuevo articulo
            @Override
            public void onClick(View view) {
                // Plain start with no flags, so the menu stays below the new screen and back
                // returns to it.
                Intent Nuevo = new Intent(getApplicationContext(),nuevoArticulo.class);
                startActivity(Nuevo);
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() { //Ir a la activity para buscar y modificar articulo
            @Override
            public void onClick(View view) {
                Intent buscar = new Intent(getApplicationContext(),buscar.class);
                startActivity(buscar);
            }
        });

        btnCerrar.setOnClickListener(new View.OnClickListener() { //Cierra sesion volviendo a la activity para iniciar sesion
            @Override
            public void onClick(View view) {
                // Logs in with the two fixed strings below and, only if that login succeeds, logs
                // out; both callbacks do nothing, so neither outcome reaches the user.
                final String email = "email";
                final String password = "password";
                Backendless.UserService.login(email,password,new AsyncCallback<BackendlessUser>()
                {
                    public void handleResponse(BackendlessUser user)
                    {
                        Backendless.UserService.logout( new AsyncCallback<Void>()
                        {
                            @Override
                            public void handleResponse( Void response )
                            {
                            }

                            @Override
                            public void handleFault( BackendlessFault fault )
                            {
                            }
                        } );
                    }

                    public void handleFault(BackendlessFault fault)
                    {
                    }
                });

                // The login screen is opened and this menu finished right away, without waiting
                // for either asynchronous call, and the toast is shown after that.
                Intent login = new Intent(getApplicationContext(),com.edu.uoc.gestionsat.login.class);
                startActivity(login);
                finish();
                Toast.makeText(menu.this, "Sesión cerrada",Toast.LENGTH_LONG).show();
            }
        });
    }


}
