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

/**
 * Login screen, the first one. A successful login moves on to the menu; registration is reached
 * from here.
 */
public class login extends AppCompatActivity {
EditText etEmail,etPass;
String email="",pass="";
Button btnLogin,btnRegistro;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // initApp runs here too, since this screen calls UserService before the menu exists and
        // opens register.
        String applicationId="YOUR_APPLICATION_ID"; //Conexion a backendless//
        String secretKey="YOUR_SECRET_KEY";
        Backendless.initApp(getApplicationContext(),applicationId,secretKey);

        etEmail = (EditText) findViewById(R.id.email);
        etPass = (EditText) findViewById(R.id.password);
        btnLogin = (Button) findViewById(R.id.btnlogin);
        btnRegistro = (Button) findViewById(R.id.btnregistro);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                email=etEmail.getText().toString();
                pass=etPass.getText().toString();

                if(!email.equals("") && !pass.equals("")) {

                    Backendless.UserService.login( email, pass, new AsyncCallback<BackendlessUser>()
                    {
                        public void handleResponse(BackendlessUser user )
                    {
                        Intent menu = new Intent(getApplicationContext(),menu.class);
                        startActivity(menu);
                        finish();
                    }

                        public void handleFault(BackendlessFault fault)
                    {
                        // The fields keep their contents, so the user can correct them.
                        Toast.makeText( login.this, "Error al iniciar sesión",Toast.LENGTH_LONG ).show();
                    }
                    });
                }
                else
                {Toast.makeText(login.this,"Rellenar todos los campos",Toast.LENGTH_LONG).show();}
            }
        });

        btnRegistro.setOnClickListener(new View.OnClickListener() { //Ir a la activity para registrarse
            @Override
            public void onClick(View view) {
                Intent registro = new Intent(getApplicationContext(),register.class);
                startActivity(registro);
            }
        });
    }
}
