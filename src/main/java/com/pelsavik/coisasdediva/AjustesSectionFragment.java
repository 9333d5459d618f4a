/*
 * Settings tab with two tappable rows and a notifications switch. The rows open this app's store
 * listing and an email chooser. The switch mirrors the "notifications" flag kept in the
 * "user_prefs" preferences. Toggling it while online sends a register or remove request for the
 * most recent device token on a background thread, then saves the new state. Offline, it shows a
 * dialog and flips the switch back without saving. The handlers use currentActivity and database,
 * so they depend on onCreateView having run first.
 */
package com.pelsavik.coisasdediva;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.pelsavik.coisasdediva.basicas.Utils;
import com.pelsavik.coisasdediva.database.Database;
import com.pelsavik.coisasdediva.ws.WSRequest;

public class AjustesSectionFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private LinearLayout optionAvalie, optionContato;
	private Switch switchNotificacao;
	
	private Activity currentActivity;
	private Database database;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ajustes, container, false);

		// currentActivity and database are set only here, and every click and switch handler reads
		// them.
		currentActivity = super.getActivity();
		database = Database.getInstance(currentActivity.getApplicationContext());
		
		optionAvalie = (LinearLayout) rootView.findViewById(R.id.layoutAvalieAjustes);
		optionAvalie.setOnClickListener(this);
		
		optionContato = (LinearLayout) rootView.findViewById(R.id.layoutContatoAjustes);
		optionContato.setOnClickListener(this);
		
		switchNotificacao = (Switch) rootView.findViewById(R.id.swtNotificacao);
		
		// The stored state is shown before the listener is attached, so opening the screen sends
		// no request and shows no offline dialog. A missing key reads as false.
		boolean notificationActive = currentActivity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).getBoolean("notifications", false);
		switchNotificacao.setChecked(notificationActive);
		switchNotificacao.setOnCheckedChangeListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the two rows fall through and do nothing.
		switch (v.getId()) {
		case R.id.layoutAvalieAjustes: optionAvalieDidTap();break; 
		case R.id.layoutContatoAjustes: optionContatoDidTap(); break;
		}
	}
	
	private void optionAvalieDidTap() {
		Uri marketUri = Uri.parse("market://details?id=" + currentActivity.getPackageName());
    	Intent googlePlay = new Intent(Intent.ACTION_VIEW);
    	googlePlay.setData(marketUri);
    	// With no app store installed, the tap does nothing.
    	try {
    		currentActivity.startActivity(googlePlay);
    	} catch (ActivityNotFoundException ex) { }
	}
	
	private void optionContatoDidTap() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The "message/rfc822" type limits the chooser to apps that handle email messages. The
        // subject and body start empty for the user to fill in.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "contato@app.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        try {
			currentActivity.startActivity(Intent.createChooser(emailIntent, "Enviar E-mail"));
		} catch (ActivityNotFoundException ex) { }
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.swtNotificacao: switchNotificacaoChangeValue(isChecked); break; 
		}
	}
	
	private void switchNotificacaoChangeValue(boolean on) {
		// Connectivity is checked once, before any request or preference write. The offline branch
		// changes nothing that is stored.
		boolean isConnected = Utils.isConnected(currentActivity);
			if (isConnected) {
				// The token is read on the UI thread and captured as a final value for the worker
				// threads below.
				final String deviceToken = database.getMostRecentToken();
				
				if (!on) {
					// Each request runs on its own new thread so the network call stays off the UI
					// thread. Nothing reports back when it finishes.
					new Thread(){
						public void run() {
							WSRequest.DeleteAndroidDeviceToken(deviceToken, currentActivity.getApplicationContext());
						};
					}.start();
				}
				else {
					new Thread(){
						public void run() {
							// With no stored token, or an empty one, the insert is skipped, but
							// the preference below is still saved as on.
							if (deviceToken != null && deviceToken.length()>0) {
								WSRequest.InsertAndroidDeviceToken(deviceToken);
							}
						};
					}.start();
				}
				
				// The flag is saved right away, without waiting for the request. It is the value
				// onCreateView shows the next time the screen opens.
				SharedPreferences prefs = currentActivity.getSharedPreferences("user_prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("notifications", on);
				editor.commit();
			} else {
				new AlertDialog.Builder(currentActivity)
		    		.setTitle("Sem Internet")
		    		.setMessage("Para ativar ou desativar as notificações, seu dispositivo precisa está conectado a internet.")
		    		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    			@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				// Revert the switch without triggering this listener again
				switchNotificacao.setOnCheckedChangeListener(null);
				switchNotificacao.setChecked(!on);
				switchNotificacao.setOnCheckedChangeListener(this);
			}
	}
	
}
