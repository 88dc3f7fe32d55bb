// Stand-in for a camera QR scanner: reading a code needs a camera, so this activity returns the
// text it is given (intent extra "text", or typed in) as the scanned code, extra "result".
package qr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class QrReader extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = getIntent().getStringExtra("text");
        if (text != null) {
            answer(text);
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText etCode = new EditText(this);
        etCode.setHint("QR code");
        Button btnOk = new Button(this);
        btnOk.setText("OK");
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(etCode.getText().toString());
            }
        });
        layout.addView(etCode);
        layout.addView(btnOk);
        setContentView(layout);
    }

    private void answer(String code) {
        setResult(RESULT_OK, new Intent().putExtra("result", code));
        finish();
    }
}
