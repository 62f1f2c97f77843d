/*
 * Short-lived screen that waits for one NfcV tag, reads it or writes to it, and returns the
 * outcome as an activity result. The "mode" extra chooses both layout and action: "read" returns
 * either printable text from four commands sent to the tag or the UID as reversed hex, depending
 * on the nfc_read_mode resource; any other mode sends one write command chosen by the
 * security_mode resource. Foreground dispatch is enabled only while the screen is resumed, so a
 * tag arrives through onNewIntent. The tag path and the back path finish after setting a result
 * whose "task" extra is "SCAN_NFC" or "WRITE_NFC".
 */
package kr.jalviro.umobile4lib;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileNFCActivity extends BaseActivity {

    /**
     * Custom result code that the caller treats as failure, distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    private static final int RESULT_ERROR = 2;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    private NfcAdapter mNfcAdapter;
    private String[][] mNFCTechLists;
    private String mode;

    /**
     * Finishes at once with a toast when the device has no NFC adapter; when NFC is off, a
     * non-cancelable dialog offers two buttons that both finish this screen, one after opening the
     * system NFC settings.
     */
    private void init() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter == null) {
            String errorMsg = getString(getStringId("nfc_not_supported", this));
            Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!mNfcAdapter.isEnabled()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(getStringId("nfc_title", this)))
                    .setMessage(getString(getStringId("nfc_content", this)))
                    .setCancelable(false)
                    .setPositiveButton(getString(getStringId("settings", this)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                            finish();
                        }
                    })
                    .setNegativeButton(getString(getStringId("cancel", this)), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }

        // Limits foreground dispatch to tags that support NfcV.
        mNFCTechLists = new String[][] { new String[] { NfcV.class.getName() } };
    }

    /**
     * Returns null when the tag is missing or not NfcV, or when any transceive throws; the
     * connection is closed on both the success and the failure path.
     */
    private String readBarcode(Tag tag) {
        if (tag == null) return null;

        byte[] uid = tag.getId();
        NfcV nfcvTag = NfcV.get(tag);
        if (nfcvTag == null) return null;

        // Command layout: a first byte, the command byte, the tag UID, then one trailing byte set
        // for each request; an 8-byte UID gives an 11-byte array.
        byte[] cmd = new byte[uid.length + 3];
        cmd[0] = (byte) 0x22;
        cmd[1] = (byte) 0x20;
        System.arraycopy(uid, 0, cmd, 2, uid.length);

        byte[] resp;
        StringBuilder sb = new StringBuilder();
        try {
            nfcvTag.connect();
            for (int i=0; i < 4; i++) {
                // The trailing byte takes the values 0 to 3, so four requests are sent and their
                // replies are appended in order.
                cmd[uid.length + 2] = (byte)i;
                resp = nfcvTag.transceive(cmd);
                for (byte respByte: resp) {
                    // Only bytes 33 to 126 are kept (printable ASCII without the space), so a
                    // reply of 0x00, 'A', ' ', 'B' adds "AB"; Java bytes are signed, so values of
                    // 0x80 and above are negative and also dropped.
                    if (respByte > 32 && respByte < 127) {
                        sb.append((char) respByte);
                    }
                }
            }
            nfcvTag.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                nfcvTag.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            return null;
        }
        return sb.toString().trim();
    }

    /**
     * Builds the serial as uppercase hex of the UID bytes in reverse order: UID bytes 0x01, 0xAB
     * give the pairs "01" and "AB", and the result "AB01". An empty UID gives null.
     */
    private String readSerialNo(Tag tag) {
        byte[] uid = tag.getId();

        List<String> hexBytes = new ArrayList<String>();
        for(byte b : uid){
            // (b & 0xFF) >>> 4 takes the high nibble without sign extension: for 0xAB it is 10,
            // giving 'A', and b & 0x0F is 11, giving 'B'.
            hexBytes.add(String.valueOf(HEX_ARRAY[(b & 0xFF) >>> 4]) + HEX_ARRAY[b & 0x0F]);
        }
        if (hexBytes.size() < 1) return null;

        Collections.reverse(hexBytes);
        StringBuilder serialNo = new StringBuilder();
        for (String t:hexBytes){
            serialNo.append(t);
        }
        return serialNo.toString();
    }

    /**
     * Sends one command with the UID and a final byte chosen by lock; returns true when transceive
     * does not throw, and false when the tag is not NfcV or the exchange fails.
     */
    private boolean writeAFI(Tag tag, boolean lock) {
        byte[] uid = tag.getId();

        NfcV nfcvTag = NfcV.get(tag);
        if (nfcvTag != null) {
            byte[] cmd = new byte[uid.length + 3];
            cmd[0] = (byte) 0x22;
            cmd[1] = (byte) 0x27;
            System.arraycopy(uid, 0, cmd, 2, uid.length);

            cmd[uid.length + 2] = lock? (byte) 0xC2 : (byte) 0x07;

            try {
                nfcvTag.connect();
                nfcvTag.transceive(cmd);
                nfcvTag.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    nfcvTag.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                return false;
            }
        }
        return false;
    }

    private boolean writeEAS(Tag tag, boolean enable) {
        byte[] uid = tag.getId();

        NfcV nfcvTag = NfcV.get(tag);
        if (nfcvTag != null) {
            byte[] cmd = new byte[uid.length + 3];
            cmd[0] = (byte) 0x22;
            // Here a third byte comes before the UID, so the three header bytes and the UID
            // exactly fill the array, with no trailing parameter.
            cmd[1] = enable? (byte) 0xA3 : (byte) 0xA2;
            cmd[2] = (byte) 0x04;
            System.arraycopy(uid, 0, cmd, 3, uid.length);

            try {
                nfcvTag.connect();
                nfcvTag.transceive(cmd);
                nfcvTag.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    nfcvTag.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
                return false;
            }
        }
        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The mode extra must be present; "write" selects the writer layout and any other value
        // the reader layout.
        mode = getIntent().getStringExtra("mode");

        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.WHITE);

        if (mode.equals("write")) { setContentView(R.layout.activity_nfc_writer); }
        else { setContentView(R.layout.activity_nfc_reader); }

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SINGLE_TOP makes the dispatched tag return to this instance through onNewIntent; from
        // Android 12 a PendingIntent must declare its mutability, and FLAG_MUTABLE lets the system
        // add the tag extras.
        Intent nfcIntent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ?
                PendingIntent.getActivity(this, 0, nfcIntent, PendingIntent.FLAG_MUTABLE) : PendingIntent.getActivity(this, 0, nfcIntent, 0);

        IntentFilter nfcFilters = new IntentFilter();
        nfcFilters.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        nfcFilters.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
        nfcFilters.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

        mNfcAdapter.enableForegroundDispatch(this, pendingIntent, new IntentFilter[] { nfcFilters }, mNFCTechLists);
    }

    @Override
    protected void onPause() {
        // Disables the dispatch enabled in onResume before the screen leaves the foreground.
        if (mNfcAdapter != null) mNfcAdapter.disableForegroundDispatch(this);
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The first delivered intent decides the result, because the screen finishes right after
        // it.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Intent data = new Intent();
        boolean isReadMode = "read".equals(mode);
        data.putExtra("task", isReadMode ? "SCAN_NFC" : "WRITE_NFC");

        if (tag != null) {
            if (isReadMode) {
                String readResult;
                // nfc_read_mode "barcode" reads text from the tag; any other value returns the UID
                // serial.
                if("barcode".equals(getString(getStringId("nfc_read_mode", this)))) {
                    readResult = readBarcode(tag);
                } else {
                    readResult = readSerialNo(tag);
                }

                if (readResult != null) {
                    data.putExtra("result", readResult);
                    setResult(RESULT_OK, data);
                }
                else { setResult(RESULT_ERROR, data); }

            } else {
                boolean isWritten = false;
                // security_mode "EAS" selects writeEAS and any other value writeAFI, both called
                // with true.
                if ("EAS".equals(getString(getStringId("security_mode", this)))) {
                    isWritten = writeEAS(tag, true);
                } else {
                    isWritten = writeAFI(tag, true);
                }

                if (isWritten) { setResult(RESULT_OK, data); }
                else { setResult(RESULT_ERROR, data); }
            }

        } else {
            setResult(RESULT_ERROR, data);
        }
        finish();
    }

    /**
     * Back returns RESULT_CANCELED with the same task name, which the caller logs as a cancel.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("task", ("read".equals(mode)) ? "SCAN_NFC" : "WRITE_NFC");
        setResult(RESULT_CANCELED, data);
        finish();
    }

}
