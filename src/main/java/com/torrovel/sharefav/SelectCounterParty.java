/*
 * Hosts the screen for picking a counterparty. A SelectCounterPartyFragment, reused from its tag
 * when present, fills the layout. The options menu routes its items either to that fragment or to
 * the help and settings screens. A result with request code 10004 makes the fragment's adapter run
 * b().
 */
package com.torrovel.sharefav;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;

import com.pww.androidconnect.R;

public class SelectCounterParty extends BaseActivity {

    /**
     * Assigned in onCreate; menu handling uses this field, while onActivityResult looks the
     * fragment up by tag instead.
     */
    private SelectCounterPartyFragment selectFragment;

    private void openHelp() {
        Intent intent = new Intent(this, HelpActivity.class);
        startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code gets only the base handling. The adapter call is also skipped
        // when no SelectCounterPartyFragment sits under the tag.
        if(requestCode == 10004){
            Fragment fg = f().a("selectfragmentag");
            if (fg instanceof SelectCounterPartyFragment) {
                ((SelectCounterPartyFragment)fg).getAdapter().b();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectcp);

        FragmentTransaction transaction = f().a();

        Fragment currentFragment = f().a("selectfragmentag");
        if (currentFragment != null && currentFragment instanceof SelectCounterPartyFragment) {
            selectFragment = (SelectCounterPartyFragment) currentFragment;
        } else {
            selectFragment = new SelectCounterPartyFragment();
        }

        transaction.b(R.id.selectcounterpartyfragment, selectFragment, "selectfragmentag");
        transaction.b();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        this.getMenuInflater().inflate(R.menu.svmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The "about" item opens SettingsActivity. Whatever item was picked, including ones not
        // listed, the base class result is returned rather than true.
        switch (item.getItemId()) {
            case R.id.playwithandroid:
                selectFragment.startAndroidGame();
                break;

            case R.id.chclubhelp: {
                openHelp();
                break;
            }

            case R.id.about:
                openSettings();

                break;

            case R.id.restoreboard:
                selectFragment.restoreBoard();
                break;

            case R.id.logout:
                selectFragment.clearUserData();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
