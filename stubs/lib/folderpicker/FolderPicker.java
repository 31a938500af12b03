// Stand-in for the lib.folderpicker library, which no registry serves: an activity that lists the
// folders under external storage, opens one when it is tapped (".." goes up), and on "Select"
// returns the open folder's path in the "data" extra with RESULT_OK.
package lib.folderpicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

public class FolderPicker extends Activity {
    private File current;
    private TextView path;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = new TextView(this);
        Button select = new Button(this);
        select.setText("Select");
        select.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("data", current.getAbsolutePath()));
            finish();
        });
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            String name = adapter.getItem(position);
            open(name.equals("..") ? current.getParentFile() : new File(current, name));
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(path);
        layout.addView(select);
        layout.addView(list);
        setContentView(layout);
        open(Environment.getExternalStorageDirectory());
    }

    private void open(File folder) {
        current = folder;
        path.setText(folder.getAbsolutePath());
        adapter.clear();
        if (folder.getParentFile() != null) adapter.add("..");
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) adapter.add(child.getName());
            }
        }
    }
}
