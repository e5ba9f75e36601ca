/*
 * Collects a feedback message and hands it to an email app. The user must check a category radio
 * button and type more than five characters. Send then builds a mailto URI whose subject is
 * "Alfabooks/" plus the category and whose body adds the device model and a fixed app version
 * line, and opens a chooser for ACTION_SENDTO. The underlined privacy text opens PolicyActivity.
 */
package com.zalrevex.alfabooks;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrevex.alfabooks.utils.Installation;

public class LeaveMessageActivity extends AppCompatActivity {
    private Button   send ;
    private TextView   privacyLink ;
    private RadioGroup chooseFrom;
    private EditText   description;
    private String  category;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.leave_message);

        send=(Button) findViewById(R.id.send_mail);
        privacyLink=(TextView)findViewById(R.id.privacy_link);
        chooseFrom=(RadioGroup)findViewById(R.id.radio_all);
        description=(EditText)findViewById(R.id.edit_message);
        //privacy link
        privacyLink.setPaintFlags(privacyLink.getPaintFlags() |Paint.UNDERLINE_TEXT_FLAG);
        // category stays null until a button is checked. Send refuses when none is checked.
        chooseFrom.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the three known ids set a category; any other id leaves the previous value.
                switch (checkedId){
                    case R.id.radio_error:
                        category="Error";
                        break;
                    case R.id.radio_idea:
                        category="Idea";
                        break;
                    case R.id.radio_other:
                        category="Other";
                        break;
                }
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(chooseFrom.getCheckedRadioButtonId() == View.NO_ID) {
                    // no radio buttons selected
                    toastMessage(getResources().getString(R.string.leave_jednapolozka));
                }else{
                    // Length counts every character, spaces included, so "hello" (5) is rejected
                    // and "hello!" (6) accepted.
                    if (description.getText().length()>5){
                        // Uri.encode escapes the subject and body so spaces, slashes and newlines
                        // survive inside the mailto query.
                        Uri uri = Uri.parse("mailto:feedback@mail.example?subject="+ Uri.encode("Alfabooks/" + category)+"&body="+Uri.encode(description.getText().toString()+"\n\n     Model:\n"+Installation.getNameModelDevice(getApplicationContext(),true)+"\nApp version:52"));
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // email addresses.
                        Intent it = new Intent(Intent.ACTION_SENDTO);
                        it.setData(uri);
                        startActivity(Intent.createChooser(it, "Choose an Email client :"));
                    }else toastMessage(getResources().getString(R.string.leave_5pismen));

                }
            }

        });
        privacyLink.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(getApplicationContext(),PolicyActivity.class);
                        startActivity(intent);
                    }});



    }
    public void toastMessage(String msg){
        Toast.makeText(getApplicationContext(),msg, Toast.LENGTH_SHORT).show();
    }

}
