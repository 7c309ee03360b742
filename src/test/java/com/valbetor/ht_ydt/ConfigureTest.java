/*
 * Runs the settings screen under Robolectric and checks what submit, cancel and restore leave in
 * the app's files directory and in Settings. Each test reaches settings mode through seven taps on
 * the login title and fills the form. It then reads Settings.csv, MngInfo.csv and UserInfo.csv
 * back and compares the fetched ones with the files under stubs/config.
 */
package com.valbetor.ht_ydt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import androidx.documentfile.provider.DocumentFile;

import com.valbetor.ht_ydt.lib.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standins.Handheld;

/** Settings mode, and the config files fetched by HTTP or FTP. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

    /**
     * The directory Setting_Activity passes to Settings, so the files checked here are the ones
     * the screen wrote or removed.
     */
    private final File files = RuntimeEnvironment.getApplication().getFilesDir();

    private Handheld settingsMode() throws Exception {
        Site.standIns();
        Handheld handheld = Handheld.start();
        // Seven taps are what opens settings mode, and the assertion below fails at once if that
        // count changes.
        for (int tap = 0; tap < 7; tap++) {
            handheld.tap("lbl_main_title");
        }
        assertTrue(handheld.top() instanceof Setting_Activity);
        return handheld;
    }

    private Handheld submit(String mode, String server) throws Exception {
        // mode is the id of the radio button to tap, rd_http or rd_ftp. Path "config" names the
        // server folder whose files are fetched.
        return settingsMode().type("txt_settings_device_no", "HT-07").tap(mode).type("txt_server", server)
                .type("txt_user", "ht").type("txt_password", "ht").type("txt_path", "config").tap("btn_settings_submit");
    }

    @Test
    public void submitSavesTheSettingsAndFetchesTheConfigByHttp() throws Exception {
        Handheld handheld = submit("rd_http", "http://127.0.0.1:18080");

        // Submit lands on Login_Activity with the fetched files in place, and logging in then
        // shows the device number typed into the form.
        assertTrue(handheld.top() instanceof Login_Activity);
        assertTrue(Site.read(new File(files, "Settings.csv").getPath()).contains("server_mode,http\n"));
        assertEquals(Site.read("stubs/config/MngInfo.csv"), Site.read(new File(files, "MngInfo.csv").getPath()));
        assertEquals("http://127.0.0.1:18080", Settings.getMgmtList().get("web_api"));
        handheld.type("edt_userid", "U001").type("edt_password", "1234").tap("btn_login");
        assertEquals("Device : HT-07", handheld.text("txt_device"));
    }

    @Test
    public void submitFetchesTheConfigByFtp() throws Exception {
        submit("rd_ftp", "127.0.0.1:12121");

        assertEquals(Site.read("stubs/config/UserInfo.csv"), Site.read(new File(files, "UserInfo.csv").getPath()));
        assertEquals("127.0.0.1", Settings.getMgmtList().get("lpc_host"));
    }

    @Test
    public void restoreDefaultFactoryRemovesTheConfigFilesAndCancelSavesNothing() throws Exception {
        submit("rd_http", "http://127.0.0.1:18080");
        Handheld handheld = settingsMode();
        assertEquals("HT-07", handheld.text("txt_settings_device_no"));

        // The changed number is typed and then cancelled, so Settings.csv must still hold HT-07.
        handheld.type("txt_settings_device_no", "HT-99").tap("btn_settings_cancel");
        assertTrue(Site.read(new File(files, "Settings.csv").getPath()).contains("device_no,HT-07\n"));

        settingsMode().tap("btn_restore_default_factory");
        assertFalse(new File(files, "Settings.csv").exists());
        assertFalse(new File(files, "MngInfo.csv").exists());
        assertFalse(new File(files, "UserInfo.csv").exists());
    }

    @Test
    public void aMissingConfigFolderWritesNoFileAndAFolderOfFilesIsRead() throws Exception {
        // Path "nowhere" has no files on the server, so submit writes neither config file.
        Handheld handheld = settingsMode().type("txt_settings_device_no", "HT-07").tap("rd_http").type("txt_server", "http://127.0.0.1:18080")
                .type("txt_user", "ht").type("txt_password", "ht").type("txt_path", "nowhere").tap("btn_settings_submit");
        assertFalse(new File(files, "MngInfo.csv").exists());
        assertFalse(new File(files, "UserInfo.csv").exists());

        File folder = new File(files, "folder");
        folder.mkdirs();
        // Each file has a line the readers must pass over, either a blank line or a key with no
        // comma, and the asserts show the other lines are still read.
        Files.write(new File(folder, "MngInfo.csv").toPath(), "web_api,http://127.0.0.1:18080\n\nlpc_port,19100\n".getBytes());
        Files.write(new File(folder, "Settings.csv").toPath(), "device_no,HT-08\nprinter\n".getBytes());
        Files.write(new File(folder, "UserInfo.csv").toPath(), "\nuser_id,U009\n".getBytes());
        DocumentFile document = DocumentFile.fromFile(folder);
        ContentResolver resolver = handheld.top().getContentResolver();
        Settings.readManagementFile(document, resolver);
        Settings.readSettingFile(document, resolver);
        Settings.readUserInfoFile(document, resolver);
        assertEquals("19100", Settings.getMgmtList().get("lpc_port"));
        assertEquals("HT-08", Settings.getDeviceNo());
        assertEquals("U009", Settings.getUsrList().get("user_id"));
    }
}
