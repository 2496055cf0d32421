/*
 * Lets the signed-in user view and edit a profile that is held on the server. onCreate reads the
 * stored ID, wires up the views and starts Load, which posts a getprofile request and fills six
 * fields from the reply's data object. Submit runs save, which trims and checks each field in
 * order. When none is empty, it starts Save, which posts an updateprofile request and, on any
 * reply, caches name and email in preferences and closes the screen. Both tasks hand their reply
 * to onPostExecute through the shared res field.
 */
package cj.m.bimaclub;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import org.json.JSONObject;

public class EditProfile extends AppCompatActivity {
/**
 * save copies the trimmed text of these six fields into the underscore-prefixed strings, and Save
 * sends those strings.
 */
AppCompatEditText name,email,branchcode,designation,dealername,dealermobile;
SharedPreferences sharedPreferences;
/**
 * res holds the latest server reply, written by whichever task ran last; id is read once in
 * onCreate and reused by Save.
 */
String id,res,_name,_email,_branchcode,_designation,_dealermobile,_dealername;
/**
 * Only Save uses this dialog; Load shadows it with its own, so neither task dismisses the other's.
 */
ProgressDialog dg;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editprofile);

   // "ID" defaults to "0" when nothing is stored, so requests still go out, carrying id 0.
   sharedPreferences = getSharedPreferences("BIMACLUB",MODE_PRIVATE);
   id = sharedPreferences.getString("ID","0");
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    name = findViewById(R.id.name);
    email = findViewById(R.id.email);
    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    });
   dealername = findViewById(R.id.dealername);
   dealermobile = findViewById(R.id.dealermobile);
    branchcode = findViewById(R.id.branchcode);
    designation = findViewById(R.id.designation);
    findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    });
    // Load runs as soon as the screen opens, and its onPostExecute sets every field, replacing
    // anything typed before the reply arrived.
    new Load().execute();
}
/**
 * Fields are checked in a fixed order: name, email, branch code, designation, dealer name, dealer
 * mobile. Only the first empty one is reported, so a blank email plus a blank designation shows
 * just the email alert. Because of trim, a field of only spaces counts as empty.
 */
private void save(){
     _name  = name.getText().toString().trim();
      _email = email.getText().toString().trim();
    _branchcode = branchcode.getText().toString().trim();
    _designation = designation.getText().toString().trim();
    _dealermobile = dealermobile.getText().toString().trim();
    _dealername = dealername.getText().toString().trim();
    if(TextUtils.isEmpty(_name)){
      Dialogs.Alert("Please Enter Name",EditProfile.this);
      return;
    }else if(TextUtils.isEmpty(_email)){
        Dialogs.Alert("Please Enter Email",EditProfile.this);
        return;
    }else if(TextUtils.isEmpty(_branchcode)){
        Dialogs.Alert("Please Enter Branch Code",EditProfile.this);
        return;
    }else if(TextUtils.isEmpty(_designation)){
        Dialogs.Alert("Please Enter Designation",EditProfile.this);
        return;
    }else if(TextUtils.isEmpty(_dealername)){
        Dialogs.Alert("Please Enter Dealer Name",EditProfile.this);
        return;
    }else if(TextUtils.isEmpty(_dealermobile)){
        Dialogs.Alert("Please Enter Dealer Mobile",EditProfile.this);
        return;
    }else{
        // Reached only when all six trimmed fields are non-empty.
        new Save().execute();
    }

}
private class Save extends AsyncTask<Void,Void,Void>{
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dg = new ProgressDialog(EditProfile.this);
        dg.setMessage("Please wait...");
        dg.setCancelable(false);
        dg.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dg.dismiss();
        // res is null only when doInBackground threw, so any non-null reply counts as success,
        // whatever it contains.
        if (res == null) {
            Dialogs.Alert("Unable to update profile", EditProfile.this);
            return;
        }
        // Only name and email are cached locally; commit writes synchronously, before finish
        // closes the screen.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("NAME",_name);
        editor.putString("EMAIL",_email);
        editor.commit();
        Toast.makeText(EditProfile.this,"Success",Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            HashMap<String,String> map = new HashMap<>();
            JSONObject object = new JSONObject();
            object.put("name",_name);
            object.put("reffercode","");
            object.put("email",_email);
            object.put("dealername",_dealername);
            object.put("dealermobile",_dealermobile);
            object.put("branchcode",_branchcode);
            object.put("designation",_designation);
            object.put("id",id);
            object.put("api","updateprofile");
            // The whole request goes as one JSON string under the x-data key, the same shape Load
            // uses.
            map.put("x-data",object.toString());
            res = new Networking(EditProfile.this).Post(map);
        }catch(Exception e){
            res = null;
        }
        return null;
    }
}
private class Load extends AsyncTask<Void,Void,Void>{
    ProgressDialog dg;
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dg = new ProgressDialog(EditProfile.this);
        dg.setMessage("Loading...");
        dg.setCancelable(false);
        dg.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        dg.dismiss();
        try{
            // A null or non-JSON res, or a missing data key or field, throws and shows the toast;
            // fields set before the failing key keep their new text.
            JSONObject object = new JSONObject(res);
            JSONObject object2=object.getJSONObject("data");
            name.setText(object2.getString("name"));
            email.setText(object2.getString("email"));
            designation.setText(object2.getString("designation"));
            dealername.setText(object2.getString("dealername"));
            dealermobile.setText(object2.getString("dealermobile"));
            branchcode.setText(object2.getString("branchcode"));
        }catch(Exception e){
            Toast.makeText(EditProfile.this, "Unable to load profile", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try{
            HashMap<String,String> map = new HashMap<>();
            JSONObject object = new JSONObject();
            // Reads ID from preferences again instead of using the id field, with the same "0"
            // default.
            object.put("id",sharedPreferences.getString("ID","0"));
            object.put("api","getprofile");
            map.put("x-data",object.toString());
            res = new Networking(EditProfile.this).Post(map);
        }catch(Exception e){

        }
        // A failure leaves res unchanged, null on a first run, and onPostExecute then fails to
        // parse it and shows the load toast.
        return null;
    }
}
}
