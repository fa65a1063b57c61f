// Stand-in for the maker's certificate-manager library: AbstractCertificateManageActivity, the
// screen that lists the server certificates the user chose to trust (the current server's first)
// and deletes one after a confirmation. It reads the trusted-certificate store of this package's
// CertificateStorageManager stand-in: private preferences "sylib_trusted_certificates" with
// entries "<address>|<fingerprint>" holding the certificate's DER in base64.
package com.zalvono.sylibx.sycertificatemanager.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.DSfile.R;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractCertificateManageActivity extends AppCompatActivity {
    static final String PREFS_NAME = "sylib_trusted_certificates";

    /** One trusted certificate. */
    static final class Entry {
        final String key;
        final String address;
        final String subject;
        final String detail;

        Entry(String key, String address, String subject, String detail) {
            this.key = key;
            this.address = address;
            this.subject = subject;
            this.detail = detail;
        }
    }

    private ArrayAdapter<Entry> mAdapter;

    /** Address of the server in use, as the user typed it; null when none. */
    protected abstract String getUserInputAddress();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.certmanage_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ListView list = new ListView(this);
        list.setId(R.id.certmanage_list);
        TextView empty = new TextView(this);
        empty.setId(R.id.certmanage_empty);
        empty.setText(R.string.certmanage_empty);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        empty.setPadding(pad, pad, pad, pad);
        android.widget.FrameLayout root = new android.widget.FrameLayout(this);
        root.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(empty, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        list.setEmptyView(empty);
        setContentView(root);

        mAdapter = new ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Entry entry = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.address + "\n" + entry.subject);
                ((TextView) view.findViewById(android.R.id.text2)).setText(entry.detail);
                return view;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> confirmDelete(mAdapter.getItem(position)));
        reload();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void confirmDelete(Entry entry) {
        new AlertDialog.Builder(this)
                .setTitle(entry.address)
                .setMessage(getString(R.string.certmanage_delete_message, entry.subject))
                .setPositiveButton(R.string.certmanage_delete, (d, w) -> {
                    prefs().edit().remove(entry.key).commit();
                    reload();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void reload() {
        String current = getUserInputAddress();
        List<Entry> currentServer = new ArrayList<>();
        List<Entry> others = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
            if (!(e.getValue() instanceof String)) {
                continue;
            }
            String key = e.getKey();
            int bar = key.lastIndexOf('|');
            String address = bar > 0 ? key.substring(0, bar) : key;
            String fingerprint = bar > 0 ? key.substring(bar + 1) : "";
            String subject = fingerprint;
            String detail = fingerprint;
            try {
                byte[] der = Base64.decode((String) e.getValue(), Base64.NO_WRAP);
                X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                        .generateCertificate(new ByteArrayInputStream(der));
                subject = cert.getSubjectX500Principal().getName();
                detail = getString(R.string.certmanage_valid_until,
                        DateFormat.getDateInstance().format(cert.getNotAfter())) + "\n" + fingerprint;
            } catch (Exception ignored) {
                // an unreadable entry is still listed, so it can be deleted
            }
            Entry entry = new Entry(key, address, subject, detail);
            if (current != null && address.equals(current.toLowerCase(Locale.ROOT))) {
                currentServer.add(entry);
            } else {
                others.add(entry);
            }
        }
        mAdapter.clear();
        mAdapter.addAll(currentServer);
        mAdapter.addAll(others);
    }

    private SharedPreferences prefs() {
        return getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
