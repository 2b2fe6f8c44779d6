/*
 * Registration screen: when all three inputs hold text, it registers a Backendless user with email
 * and name properties and the password. On success it opens the login screen and closes itself. A
 * failure only shows a toast, so the entered values stay for another try.
 */
package com.edu.uoc.gestionsat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;

public class register extends AppCompatActivity {
EditText etNombre,etPass,etEmail;
/**
 * Start empty and are overwritten from the inputs on every click.
 */
String email="",pass="",nombre="";
Button btnRegistro;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        etNombre = (EditText) findViewById(R.id.nombre);
        etEmail = (EditText) findViewById(R.id.email);
        etPass = (EditText) findViewById(R.id.password);
        btnRegistro = (Button) findViewById(R.id.registrar);


        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nombre=etNombre.getText().toString();
                email=etEmail.getText().toString();
                pass=etPass.getText().toString();

                // Only empty text is rejected; nothing is trimmed, so an input of a single space
                // passes and is sent as is.
                if(!nombre.equals("") && !email.equals("") && !pass.equals("")) {

                    BackendlessUser user = new BackendlessUser();
                    user.setProperty("email",email);
                    user.setProperty("name",nombre);
                    user.setPassword(pass);

                    Backendless.UserService.register( user, new AsyncCallback<BackendlessUser>()
                    {
                        public void handleResponse(BackendlessUser registereduser )
                    {
                        // user has been registered and now can login
                        Toast.makeText( register.this, "Registro realizado. Confirma el email",Toast.LENGTH_LONG ).show();

                        Intent login = new Intent(getApplicationContext(),com.edu.uoc.gestionsat.login.class);
                        startActivity(login);
                        // Finishing removes this form, so back from the login screen does not
                        // return to it.
                        finish();
                    }

                        public void handleFault(BackendlessFault fault)
                    {
                        // Every fault gives the same message; the fault's details are not shown.
                        Toast.makeText( register.this, "Error en el registro",Toast.LENGTH_LONG ).show();
                    }
                    });
                }
                else
                {Toast.makeText(register.this,"Rellenar todos los campos",Toast.LENGTH_LONG).show();}



                }



        });
    }
}
