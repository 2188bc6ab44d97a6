/*
 * Profile settings screen that talks to a JSON-over-HTTP service. On creation it restores a stored
 * surname, name and patronymic into their fields, wires the editor and button listeners, and
 * requests the current settings to fill the phone field, its status label and the office spinner.
 * Phone confirmation is a three-request chain: sendSMSWithAuthCode asks for a code for the digits
 * kept in writtenTelNumber, commitAuthCode checks the typed code for that same number, and on
 * success saveNumber stores the number for the user. Each request posts a JSON object with a
 * command field to one service URL through Ion, reads a string result field in its callback and
 * reports outcomes with toasts.
 */
package com.tormezo.app;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.builder.Builders;
import com.tormezo.app.managers.FIOValidator;
import com.tormezo.app.managers.IonHelper;
import com.tormezo.app.managers.Preferences;
import com.tormezo.app.models.UserSettings;
import com.tormezo.app.models.input.SimpleAnswer;
import com.tormezo.app.models.input.UserDataModel;
import com.tormezo.app.models.output.SimpleCommand;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the views and the phone-confirmation state that are shared between the listeners set in
 * onCreate and the asynchronous request callbacks.
 */
public class activity_basketSettings extends AppCompatActivity {

	/**
	 * Kept as a field so anonymous listeners and callbacks can use the activity as the Context for
	 * toasts, preferences and requests.
	 */
	Context thisActivityContext;
	ActionBar actionBar;
	EditText phoneEdit;
	TextView numberStatus;
	/**
	 * Row with the code input and confirm button; the send-code callback makes it visible only
	 * after the service answers request_OK.
	 */
	LinearLayout commitSMSCode_ll;
	EditText fio_edit;
	/**
	 * Set true both when the service accepts the code and again when the number is saved.
	 */
	Boolean numberCommited = false;
	/**
	 * Digits-only phone number captured on the send-code click. commitAuthCode and saveNumber
	 * reuse it, so edits to the phone field after sending take effect only when the send button is
	 * pressed again.
	 */
	String writtenTelNumber = "";
	/**
	 * Office spinner filled by getSettings. Position 0 is a prompt row, so the office at list
	 * index i sits at position i+1.
	 */
	MaterialSpinner crSpinner;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_basket_settings);

		thisActivityContext = this;

		actionBarSetup();
		// The name fields are local finals because only the listeners below use them.
		final EditText surname_edit = (EditText)findViewById(R.id.surname_edit);
		final EditText name_edit = (EditText)findViewById(R.id.name_edit);
		final EditText patronymic_edit = (EditText)findViewById(R.id.patronymic_edit);

		phoneEdit = (EditText)findViewById(R.id.phoneEdit);
		numberStatus = (TextView)findViewById(R.id.numberStatus);
		final LinearLayout sendCode_btn = (LinearLayout) findViewById(R.id.sendSMSWithCode_btn);
		commitSMSCode_ll = (LinearLayout)findViewById(R.id.commitSMSCode_ll);
		final EditText smsCode_input = (EditText)findViewById(R.id.smsCode_input);
		final LinearLayout commitSMSCode_btn = (LinearLayout) findViewById(R.id.commitSMSCode_btn);

		crSpinner = (MaterialSpinner)findViewById(R.id.crSpinner);

		// Only the send action on the last name field triggers validation of all three fields;
		// other IME actions fall through unhandled.
		patronymic_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) thisActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(patronymic_edit.getWindowToken(), 0);

					// On success the values from the returned model, not the raw field text, are
					// what get stored and sent.
					FIOValidator.validate(thisActivityContext, surname_edit.getText().toString(), name_edit.getText().toString(), patronymic_edit.getText().toString(), new FIOValidator.FioValidatorCallback() {
						@Override
						public void onSuccess(UserDataModel userData) {
							// Preferences are written before setUserData because that method reads
							// the three values back from preferences rather than from the fields.
							Preferences.setValue(thisActivityContext, "pay_surname", userData.getUser_surname());
							Preferences.setValue(thisActivityContext, "pay_name", userData.getUser_name());
							Preferences.setValue(thisActivityContext, "pay_patronymic", userData.getUser_patronymic());
							setUserData();
						}

						@Override
						public void onError() {
							Toast.makeText(thisActivityContext, "Пожалуйста, перепроверьте данные ФИО", Toast.LENGTH_LONG).show();
						}
					});
				}
				// Returning false lets the framework also apply its default handling of the
				// action.
				return handled;
			}
		});

		// The restore is keyed on the surname alone: an empty saved surname leaves all three
		// fields untouched even if name or patronymic were saved.
		if (!Preferences.getValue(thisActivityContext, "pay_surname", "").equals("")) {
			surname_edit.setText(Preferences.getValue(thisActivityContext, "pay_surname", ""));
			name_edit.setText(Preferences.getValue(thisActivityContext, "pay_name", ""));
			patronymic_edit.setText(Preferences.getValue(thisActivityContext, "pay_patronymic", ""));
		}

		sendCode_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				writtenTelNumber = phoneEdit.getText().toString();
				// Strips every non-digit, e.g. "+1 (555) 010-0000" becomes "15550100000". Input
				// with no digits ends up empty and is rejected below without any request.
				writtenTelNumber = writtenTelNumber.replaceAll("[^\\d]", "");
				if (writtenTelNumber.equals("")) {
					Toast.makeText(thisActivityContext, "Ошибка. Вы не ввели номер мобильного телефона!",Toast.LENGTH_LONG).show();
				} else {
					sendSMSWithAuthCode();
				}
			}
		});

		// The send action hides the keyboard and delegates to the confirm button, so both paths
		// share the empty-code check.
		smsCode_input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					InputMethodManager imm = (InputMethodManager) thisActivityContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(smsCode_input.getWindowToken(), 0);
					commitSMSCode_btn.callOnClick();
				}
				return handled;
			}
		});

		commitSMSCode_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only an empty code is rejected locally; checking the code is left to the
				// service.
				if (smsCode_input.getText().toString().equals("")) {
					Toast.makeText(thisActivityContext, "Ошибка. Вы не ввели код авторизации из отправленного Вам СМС-сообщения!",Toast.LENGTH_LONG).show();
				} else {
					commitAuthCode(smsCode_input.getText().toString());
				}
			}
		});

		// Starts the asynchronous settings load. Its callback fills phoneEdit, numberStatus and
		// crSpinner, all of which were looked up above.
		getSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Treats the action bar home arrow as back navigation.
		switch (item.getItemId()){
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	//////////////////SUPPLEMENTARY FUNCTIONS///////////////////////
	//Set up the action bar title and home button
	private void actionBarSetup(){
		// The action bar is configured only from API 11 on; below that, actionBar stays null.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			actionBar = getSupportActionBar();
			actionBar.setTitle("TormeZo");
			actionBar.setSubtitle("Настройки профиля");
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Requests an SMS code for writtenTelNumber, also sending the device id. request_OK reveals
	 * the code row, mustWait shows the server-supplied waitSeconds, and numberExist reports the
	 * number as taken. Any other status is ignored silently.
	 */
	void sendSMSWithAuthCode(){
		Toast.makeText(thisActivityContext, "Подождите...", Toast.LENGTH_SHORT).show();
		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command", "sendSMSWithAuthCode");
		jsonForSend.addProperty("telNumberWithCountryCode", writtenTelNumber);
		jsonForSend.addProperty("osType", "0");
		jsonForSend.addProperty("androidDeviceId", main.globals_.device_id);

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
					}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						// A non-null e covers a failed request. A response without a string result
						// field instead throws inside the try and is only logged, with no toast.
						if(e==null){
							try {
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
									commitSMSCode_ll.setVisibility(View.VISIBLE);
									Toast.makeText(thisActivityContext, "СМС с кодом отправлено Вам на указанный номер.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка. Попробуйте ещё.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("mustWait")) {
									String wait_seconds = result.getAsJsonPrimitive("waitSeconds").getAsString();
									Toast.makeText(thisActivityContext, "Повторная отправка СМС возможна через " + wait_seconds + " сек.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("numberExist")) {
									Toast.makeText(thisActivityContext, "Указанный номер занят. Введите другой.", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}

						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Sends the typed code with the same writtenTelNumber that was used to request it. Only
	 * request_OK continues to saveNumber, so the number is stored only after the service accepts
	 * the code.
	 */
	void commitAuthCode(String authCode){
		Toast.makeText(thisActivityContext, "Подождите...", Toast.LENGTH_SHORT).show();

		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command", "commitAuthCode");
		jsonForSend.addProperty("telNumberWithCountryCode",writtenTelNumber);
		jsonForSend.addProperty("authCode",authCode);

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
					}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(e==null){
							try {
								//Get result-code [request_OK|bad_code|request_BAD|codeIsOld|notExist]
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
									numberCommited = true;
									Toast.makeText(thisActivityContext, "Код введён верно. Сохраняю номер...", Toast.LENGTH_LONG).show();
									saveNumber();
								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка. Попробуйте отправить ещё раз.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("bad_code")) {
									Toast.makeText(thisActivityContext, "Ошибка. Неверный код.\nПоследний код теперь недействителен.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("codeIsOld")) {
									Toast.makeText(thisActivityContext, "Ошибка. Код устарел.\nЗапросите код повторно.", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("notExist")) {
									Toast.makeText(thisActivityContext, "Ошибка. СМС еще не отправлялись на данный номер.", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Final confirmation step: binds writtenTelNumber to the current user id. The status label
	 * changes to confirmed only on request_OK.
	 */
	void saveNumber(){
		Toast.makeText(thisActivityContext, "Подождите...", Toast.LENGTH_SHORT).show();

		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command", "saveTelNumber");
		jsonForSend.addProperty("user_id", main.globals_.user_id);
		jsonForSend.addProperty("telNumberWithCountryCode", writtenTelNumber);

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {
					}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {

						if(e==null){
							try {
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
									numberCommited = true;
									numberStatus.setText("Подтверждён");
									Toast.makeText(thisActivityContext, "Номер успешно сохранён!", Toast.LENGTH_LONG).show();
								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка. Попробуйте отправить ещё раз.", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Loads the user's settings. On request_OK the whole response object is mapped onto
	 * UserSettings, and its resultArray is read as a list of maps keyed by office_id and
	 * office_title.
	 */
	void getSettings(){
		Toast.makeText(thisActivityContext, "Подождите...", Toast.LENGTH_SHORT).show();

		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command","getSettings");
		jsonForSend.addProperty("user_id",main.globals_.user_id);

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(e==null){
							try {
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
									Gson gson = new Gson();
									UserSettings userSettings = gson.fromJson(result, UserSettings.class);
									final String userPhone = userSettings.user_phone;
									String isActiveSMS = userSettings.user_sms;
									String defaultPickupLocation = userSettings.user_of;
									final ArrayList resultArray = userSettings.resultArray;

									phoneEdit.setText(userPhone);

									// Any value of user_sms other than "0" is shown as confirmed.
									if (isActiveSMS.equals("0")) {
                        numberStatus.setText("Неподтверждён");
                    } else {
                        numberStatus.setText("Подтверждён");
                    }

									// The prompt row goes first, which is why every later position
									// lookup is offset by one.
									ArrayList cRNamesArray = new ArrayList();

									cRNamesArray.add("Выберите ЦР по умолчанию...");

									for (HashMap CR : (ArrayList<HashMap>)resultArray) {
										cRNamesArray.add(CR.get("office_title"));
									}
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(thisActivityContext, android.R.layout.simple_list_item_1, cRNamesArray);
									crSpinner.setAdapter(adapter);

									// The listener is attached before the saved office is selected
									// below, so restoring that selection can itself send
									// saveDefaultCR with the same id.
									crSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
										@Override
										public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
											// position 0 is the hint entry, offices start at 1
											if (position>0) {
												// Subtracts one to skip the prompt row, e.g.
												// position 3 sends the office_id of resultArray
												// element 2.
												saveDefaultCR((String)((HashMap)resultArray.get(position-1)).get("office_id"));
											} else {
												// Choosing the prompt row stores "0" as the default.
												saveDefaultCR("0");
											}
										}

										@Override
										public void onNothingSelected(AdapterView<?> parent) {

										}
									});

									// Restores the saved default by matching office_id against
									// user_of; indexOf plus one converts the list index to a
									// spinner position. If several offices share the id, the
									// selection for the last match is applied last.
									for (HashMap CR : (ArrayList<HashMap>) resultArray) {
										if (((String) CR.get("office_id")).equals(defaultPickupLocation)) {
											crSpinner.setSelection(resultArray.indexOf(CR)+1);
										}
									}

								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка загрузки данных", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Posts the chosen office id for the user. Success is silent; only request_BAD or a failed
	 * request produces a toast.
	 */
	void saveDefaultCR(String CR_id){
		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command","saveDefaultCR");
		jsonForSend.addProperty("user_id",main.globals_.user_id);
		jsonForSend.addProperty("newCR_id",CR_id);

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(e==null){
							try {
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка. Попробуйте отправить ещё раз.", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Sends the text of fio_edit as the user's real name and toasts the outcome. It follows the
	 * same request and result pattern as the other commands.
	 */
	void saveRealName(){
		Toast.makeText(thisActivityContext, "Подождите...", Toast.LENGTH_SHORT).show();
		JsonObject jsonForSend = new JsonObject();
		jsonForSend.addProperty("command","saveRealName");
		jsonForSend.addProperty("user_id",main.globals_.user_id);
		jsonForSend.addProperty("newRealName",fio_edit.getText().toString());

		Ion.getDefault(thisActivityContext);
		Ion.with(thisActivityContext)
				.load(main.globals_.serviceURL)
				.progress(new ProgressCallback() {
					@Override
					public void onProgress(long downloaded, long total) {}
				})
				.setJsonObjectBody(jsonForSend)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						if(e==null){
							try {
								String requestStatus = result.getAsJsonPrimitive("result").getAsString();
								if (requestStatus.equals("request_OK")) {
									Toast.makeText(thisActivityContext, "ФИО успешно сохранёно!", Toast.LENGTH_SHORT).show();
								} else if (requestStatus.equals("request_BAD")) {
									Toast.makeText(thisActivityContext, "Ошибка. Попробуйте отправить ещё раз.", Toast.LENGTH_LONG).show();
								}
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}else{
							Toast.makeText(thisActivityContext, "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.", Toast.LENGTH_LONG).show();
						}
					}
				});
	}

	/**
	 * Builds a setUserData command from the three name values in preferences, so it must run after
	 * they are written. Either IonHelper's answer message or its error text is shown as a toast.
	 */
	private void setUserData() {
		SimpleCommand command = new SimpleCommand(thisActivityContext, "setUserData");

		UserDataModel userDataModel = new UserDataModel();
		userDataModel.setUser_surname(Preferences.getValue(thisActivityContext, "pay_surname", ""));
		userDataModel.setUser_name(Preferences.getValue(thisActivityContext, "pay_name", ""));
		userDataModel.setUser_patronymic(Preferences.getValue(thisActivityContext, "pay_patronymic", ""));

		command.appendParam("userData", userDataModel);

		new IonHelper(thisActivityContext).sendRequest(command, new IonHelper.OnRequestListener() {
			@Override
			public void onSuccess(SimpleAnswer answer) {
				Toast.makeText(thisActivityContext, answer.getMessageText(), Toast.LENGTH_LONG).show();
			}

			@Override
			public void onError(@Nullable Exception e, String errorMessage) {
				Toast.makeText(thisActivityContext, errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

}
