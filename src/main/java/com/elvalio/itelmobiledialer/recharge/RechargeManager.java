/*
 * Sends account top-up requests to a server URL in the background and reports the outcome in a
 * dialog or toast. startRecharge resets the retry counter and runs a RechargeTask, which shows a
 * progress dialog and picks a path in doInBackground. Online payments are posted directly. Every
 * other type first fetches a nonce from the same URL, hashes nonce, user and password together,
 * and then posts the typed request. Each reply is parsed from "key=value" pairs into an integer
 * status that onPostExecute maps to a message. attemptCount and successMessage live on the
 * manager, so all tasks it starts share them.
 */
package com.elvalio.itelmobiledialer.recharge;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.apache.http.ParseException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.HttpResponse;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;

public class RechargeManager {
	/**
	 * Used by the task to build its progress and result dialogs, show toasts and send the local
	 * broadcast, so it must be a context that can host dialogs.
	 */
	private Context context;
	/**
	 * Result of the nonce request. statusCode stays -1 when the reply has no usable pairs. nonce
	 * is null when the server returns only a status, or when the reply does not have exactly one
	 * or two pairs.
	 */
	private static class NonceResponse {
		public int statusCode;
		public String nonce;
	}

	public RechargeManager(Context context) {
		this.context = context;
	}

	/**
	 * Counts failed card-recharge attempts that threw exceptions. It is only reset by
	 * startRecharge, so tasks started from the same manager share it.
	 */
	private int attemptCount = 0;
	/**
	 * Holds the text after the status in a card-recharge reply that is not a new-nonce reply. It
	 * is set on the worker thread and nothing shown here reads it.
	 */
	String successMessage;

	/**
	 * Turns a status code into its constant name for log lines only. It returns null for codes
	 * outside the list, such as -1 or 1126.
	 */
	private static String describeResponse(int responseCode) {
		String description = null;
		switch (responseCode) {
		case STATUS_ONLINE_PAYMENT_SUCCESSFUL:
			description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
			break;
		case STATUS_INTERNAL_SERVER_ERROR:
			description = "RESPONSE_INTERNAL_SERVER_ERROR";
			break;
		case STATUS_NEW_NONCE_CREATED:
			description = "RESPONSE_NEW_NONCE_CREATED";
			break;
		case STATUS_INVALID_NONCE:
			description = "RESPONSE_INVALID_NONCE";
			break;
		case STATUS_INVALID_USER:
			description = "RESPONSE_INVALID_USER";
			break;
		case STATUS_INVALID_PASSWORD:
			description = "RESPONSE_INVALID_PASSWORD";
			break;
		case STATUS_ONLINE_PAYMENT_INSUFFICIENT_PARAM:
			description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
			break;
		case STATUS_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST:
			description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
			break;
		case STATUS_ONLINE_PAYMENT_INVALID_PARAM:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
			break;
		case STATUS_COUNT_NOT_WITHIN_VALID_RANGE:
			description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
			break;
		case STATUS_RECHARGE_HISTORY_FOUND:
			description = "RESPONSE_RECHARGE_HISTORY_FOUND";
			break;
		case STATUS_PAYMENT_SUCCESSFUL:
			description = "RESPONSE_PAYMENT_SUCCESSFUL";
			break;
		case STATUS_ONLINE_PAYMENT_INVALID_PIN:
			description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
			break;
		case STATUS_INVALID_SERIAL_CARD_NO:
			description = "RESPONSE_INVALID_SERIAL_CARD_NO";
			break;
		case STATUS_PAYMENT_FAILURE:
			description = "RESPONSE_PAYMENT_FAILURE";
			break;
		case STATUS_ONLINE_PAYMENT_CURRENCY_UNMATCHED:
			description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
			break;
		default:
			break;
		}

		return description;

	}

	/**
	 * Raw AsyncTask whose parameters are the request strings and whose result is the boxed status
	 * code. It must be created and executed on the main thread, because its constructor builds a
	 * dialog and AsyncTask itself requires it.
	 */
	class RechargeTask extends AsyncTask {
		private String url;
		private String user;
		private String password;
		private ProgressDialog progressDialog;
		private AlertDialog dialog;
		private int paymentType;

		/**
		 * paymentType picks both the request doInBackground sends and the wording onPostExecute
		 * uses. The execute arguments depend on it: card number and serial, pin and pin password,
		 * pin and amount, or the four online-payment strings.
		 */
		public RechargeTask(final String url, final String user, final String password, final int paymentType) {
			Log.i("asmith", "RechargeAyncTask constructor");
			this.url = url;
			this.user = user;
			this.password = password;
			this.paymentType = paymentType;

			progressDialog = new ProgressDialog(context);
			progressDialog.setIndeterminate(true);
			progressDialog.setTitle("Processing");
		}

		/**
		 * Builds a dialog that cannot be cancelled, so the user must press Ok. That dismissal is
		 * what sends the broadcast to the dialer screen.
		 */
		private void showResultDialog(String title, String message) {
			dialog = new AlertDialog.Builder(context).setTitle(title)
					.setMessage(message).setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The listener's own parameter is also named dialog, so the outer
							// field is reached through RechargeTask.this.
							RechargeTask.this.dialog.dismiss();
							// The empty "start_registration" extra is sent through
							// LocalBroadcastManager, so only receivers inside this app get it.
							Intent intent = new Intent(
									"com.elvalio.itelmobiledialer.dialerguiintent");

							intent.putExtra("start_registration", "");

							LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

						}
					}).create();

			dialog.show();
		}

		@Override
		protected void onPreExecute() {
			Log.i("asmith",">>>>>>>>>>>>>>>>onPreExecute..............");
			progressDialog.setMessage("One Moment...");

			progressDialog.show();
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground always returns a boxed int, so the cast and the unboxing in the
			// switch never see null.
			Integer res = (Integer) result;

			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Status codes reported by the server, together with the task's own -1 and 11xx
			// results, are mapped to dialogs. Two informational codes are mapped to short toasts.
			switch (res) {
			case STATUS_ONLINE_PAYMENT_SUCCESSFUL:
				showResultDialog("Success", "Recharge Successful");
				break;
			case STATUS_INTERNAL_SERVER_ERROR:
				showResultDialog("Error", "Recharge Failed, Internal server error");
				break;
			case STATUS_INVALID_USER:
				showResultDialog("Error", "Recharge Failed, Invalid User");
				break;
			case STATUS_INVALID_PASSWORD:
				showResultDialog("Error", "Recharge Failed, Invalid password");
				break;
			case STATUS_ONLINE_PAYMENT_INSUFFICIENT_PARAM:
				showResultDialog("Error", "Recharge Failed, Insufficient Parameter");
				break;
			case STATUS_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST:
				showResultDialog("Error", "Recharge Failed, Duplicate Request");
				break;
			case STATUS_ONLINE_PAYMENT_INVALID_PARAM:
				showResultDialog("Error", "Recharge Failed, Invalid parameter");
				break;
			case STATUS_INVALID_SERIAL_CARD_NO:
				showResultDialog("Error", "Recharge Failed, Invalid Information");
				break;
			case STATUS_COUNT_NOT_WITHIN_VALID_RANGE:
				Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();
				break;
			case STATUS_RECHARGE_HISTORY_FOUND:
				Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();
				break;
			// If paymentType matches none of the three branches, for example an online payment,
			// this code shows nothing.
			case STATUS_PAYMENT_SUCCESSFUL:
				if (paymentType == PAYMENT_TYPE_RECHARGE) {
					showResultDialog("Success", "Recharge Successful");
				} else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
					showResultDialog("Success", "Balance transfer Successful");
				} else if (paymentType == PAYMENT_TYPE_PIN) {
					showResultDialog("Success", "Recharge by pin Successful");
				}
				break;
			case STATUS_PAYMENT_FAILURE:
				if (paymentType == PAYMENT_TYPE_RECHARGE) {
					showResultDialog("Error", "Recharge Failed, Payment Failure");
				} else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
					showResultDialog("Error", "Balance transfer Failed, Payment Failure");
				} else if (paymentType == PAYMENT_TYPE_PIN) {
					showResultDialog("Error", "Recharge by pin failed");
				} else {
					showResultDialog("Error", "Recharge Failed, Payment Failure");
				}
				break;
			// Bare numbers the server may return, with no named constant. Each one gets a fixed
			// dialog text.
			case 123:
				showResultDialog("Error", "Recharge Failed, Amount Mismatch");
				break;
			case STATUS_ONLINE_PAYMENT_CURRENCY_UNMATCHED:
				showResultDialog("Error", "Recharge Failed, Currency Mismatch");
				break;
			case 130:
				showResultDialog("Error", "Recharge Failed, Incomplete Payment");
				break;
			case 131:
				showResultDialog("Error", "Recharge Failed, Transaction was cancelled");
				break;
			case 132:
				showResultDialog("Error", "Recharge Failed, Payment refused by aquirer");
				break;
			case 133:
				showResultDialog("Error", "Recharge Failed, Uncertain Payment");
				break;

			// -1 covers every local failure: missing url, user or password, a failed or non-200
			// request, or an unparseable reply.
			case -1:
				if (paymentType == PAYMENT_TYPE_RECHARGE) {
					showResultDialog("Error", "Recharge Failed");
				} else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
					showResultDialog("Error", "Balance transfer Failed");
				} else {
					showResultDialog("Error", "Recharge Failed");
				}
				break;
			case STATUS_ONLINE_PAYMENT_INVALID_PIN:
				showResultDialog("Error", "Recharge Failed, Invalid User");
				break;
			// Reached only when the card retry itself returned a new nonce, or when the nonce
			// request gave this status without a nonce. In either case no dialog appears.
			case STATUS_NEW_NONCE_CREATED:
				break;
			// Also catches the card path's own codes 1125, 1126 and 1128, and any status not
			// listed above, such as STATUS_INVALID_NONCE.
			default:
				if (paymentType == PAYMENT_TYPE_RECHARGE) {
					showResultDialog("Error", "Recharge Failed");
				} else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
					showResultDialog("Error", "Balance transfer Failed");
				} else {
					showResultDialog("Error", "Recharge Failed");
				}
				break;
			}

		}

		/**
		 * Runs on the worker thread. Any exception not handled inside the helpers is printed and
		 * leaves result at its last value.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			// execute(new String[]{...}) passes the array itself as the varargs array, so the cast
			// to String[] succeeds.
			String[] args = (String[]) params;
			int result = -1;

			try {
				// If any credential is null, nothing is sent and -1 is returned.
				if(!(url != null && user != null && password != null)) {
					return result;
				}

				// Online payments need no nonce or password. The server gets user as CustomerID,
				// and args[3] is passed on as its paymentType.
				if (paymentType == PAYMENT_TYPE_ONLINE_PAYMENT) {
					Log.i("asmith","calling rechargeRequestForOnlinePayments....");
					String amount = args[0];
					String transactionId = args[1];
					String currency = args[2];
					String receivedPaymentType = args[3];

					result = sendPaypalRecharge(user, amount,
							currency, receivedPaymentType, transactionId);
					Log.d("jdoe", "Response code : " + result
							+ " Description : " + describeResponse(result));

				} else {
					// A null NonceResponse means the nonce request itself threw, so -1 is
					// returned. Otherwise the server's status becomes the result until a later
					// request replaces it.
					NonceResponse nonce = fetchNonce(url, user);
					if (nonce == null) {
						return result;
					}
					Log.d("jdoe", "Status Code :" + nonce.statusCode
							+ " Nonce :" + nonce.nonce);
					result = nonce.statusCode;

					Log.d("jdoe", "Response code : " + result
							+ " Description : " + describeResponse(result));

					// A reply with only a status, for example "status=109", stops here, and that
					// status (invalid user) is shown.
					if (nonce.nonce == null) {
						return result;
					}

					// The digest covers nonce, then user, then password. The pin and
					// balance-transfer requests send this value.
					String hashedPassword = hashCredentials(nonce.nonce, user,
							password);

					// The card path rebuilds its hash inside sendCardRecharge, because a retry may
					// need a different nonce.
					if (paymentType == PAYMENT_TYPE_RECHARGE) {
						result = sendCardRecharge(args[0],
								args[1], nonce.nonce);
						Log.d("jdoe", "Response code : " + result
								+ " Description : " + describeResponse(result));

					} else if (paymentType == PAYMENT_TYPE_PIN) {
						// args[0] is the pin number and args[1] the pin password.
						result = sendPinRecharge(args[0],
								args[1], hashedPassword, nonce.nonce);
						Log.d("jdoe", "Response code : " + result
								+ " Description : " + describeResponse(result));
					} else if (paymentType == PAYMENT_TYPE_BALANCE_TRANSFER) {
						Log.i("asmith","payment type balance transfer");
						result = sendBalanceTransfer(args[0],
								args[1], hashedPassword, nonce.nonce);
						Log.d("jdoe", "Response code : " + result
								+ " Description : " + describeResponse(result));
					}
				}
			}catch (Exception e) {
                e.printStackTrace();
            }

			return result;
		}

		/**
		 * Posts the payment reference, amount and currency in form fields named as the server
		 * expects. It returns 0 only for a two-part "<br/>" reply whose first part is "0", and -1
		 * on any failure.
		 */
		private int sendPaypalRecharge(String customerid, String amount,
				String currency, String payId, String transactionId) {
			Log.d("jdoe", "*******Inside rechargeRequestForPaypal*******");
			int statusCode = -1;
			try {
				AbstractHttpClient httpClient = new DefaultHttpClient();
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
	            ArrayList paramsList = new ArrayList(1);
	            paramsList.add(new BasicNameValuePair("CustomerID", customerid));
	            paramsList.add(new BasicNameValuePair("paymentType", payId));
	            paramsList.add(new BasicNameValuePair("Transaction_Ref", transactionId));
				paramsList.add(new BasicNameValuePair("Amount", amount));
	            paramsList.add(new BasicNameValuePair("Currency", currency));
	            httpPost.setEntity(new UrlEncodedFormEntity(paramsList, null));
	            HttpResponse httpResponse = httpClient.execute(httpPost);

				HttpEntity responseEntity = httpResponse.getEntity();
				if (responseEntity == null) {
					Log.d("jdoe", "responseEntity is null");
				} else {
					try {
						String responseText = EntityUtils
								.toString(httpResponse.getEntity());
						Log.d("jdoe",
								"Response before parsing "
										+ responseText.trim());

						// For example, "0<br/>Done" gives two parts with "0" first, so the result
						// is STATUS_ONLINE_PAYMENT_SUCCESSFUL. "5<br/>x" gives two parts but
						// leaves -1.
						String[] responseParts = responseText.trim().split(
								"<br/>");
						if (responseParts.length == 2) {
							if (responseParts[0].equals("0")) {
								statusCode = STATUS_ONLINE_PAYMENT_SUCCESSFUL;
							}
						}

						else {
							// Replies without exactly two "<br/>" parts are read as
							// comma-separated pairs, and the first value is the status.
							String[] parsedResponse = parseResponse(responseText
									.trim());
							if (parsedResponse != null) {
								statusCode = Integer
										.parseInt(parsedResponse[0]);
							}
						}

					} catch (ParseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}catch (Exception e) {
                        e.printStackTrace();
                    }
				}
			} catch (Exception e) {
				Log.e("jdoe",
						"Exeption during rechargeRequestForOnlinePayments -"
								+ e);
			}
			return statusCode;
		}

		/**
		 * Sends the card recharge with HttpURLConnection. If the server answers
		 * STATUS_NEW_NONCE_CREATED with a fresh nonce, it sends one retry hashed with that nonce.
		 * If the exchange throws, it calls itself again with the latest nonce until attemptCount
		 * reaches its limit.
		 */
		private int sendCardRecharge(String cardNo, String cardSerial,
				String nonce) {
			// Nonce used for a retry; replaced when the server hands out a new one
			String newNonce = nonce;

			Log.d("jdoe", "*******Inside rechargeRequestByCardHttpPost*******");

			int result = -1;

			try {
				Log.d("jdoe", "Provided Card serial " + cardSerial);
				URL url = new URL(RechargeTask.this.url);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				// Connecting may take up to 20 seconds, and each read may wait up to 60 seconds.
				connection.setConnectTimeout(20*1000);
				connection.setReadTimeout(60*1000);
				String hashedPassword = hashCredentials(nonce, user, password);
				HashMap<String, String>  params = new HashMap<String, String>();
				params.put("user", user);
				params.put("password", hashedPassword);
				params.put("nonce", nonce);
				params.put("type", "recharge");
				params.put("paymentType", String.valueOf(PAYMENT_TYPE_RECHARGE));
				// An empty or null serial is left out of the form, while cardNo is always sent.
				if(!TextUtils.isEmpty(cardSerial)){
					params.put("cardSerial", cardSerial);
				}
				params.put("cardNo", cardNo);
				String form = FormBodyBuilder.post(params, "jdoe");
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				// The fixed length must be set before getOutputStream. It counts bytes in the
				// default charset, which is also what PrintWriter writes with.
				connection.setFixedLengthStreamingMode(form.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter pout = new PrintWriter(connection.getOutputStream());
				pout.print(form);
				pout.close();
				// handle the response
				int status = connection.getResponseCode();
				Log.d("RateActivity","HTTP status code "+ status);
				// For a non-200 response the body is not read and result stays -1. Since -1 is not
				// the new-nonce code, the method returns -1 below.
				if (status != HttpURLConnection.HTTP_OK) {
					Log.e("jdoe", "HTTP status code is not http ok!!!. status code : "+status);
				} else {
					BufferedReader in = new BufferedReader( new InputStreamReader(connection.getInputStream()));
					String inputLine;
					StringBuffer response = new StringBuffer();
					// Lines are joined with no separator, so a reply split across lines is parsed
					// as one string.
					while ((inputLine = in.readLine()) != null) {
						response.append(inputLine);
					}
					in.close();
					String responseText = response.toString().trim();
					Log.d("jdoe", "Response before parsing " + responseText);
					try {
						Log.d("jdoe", "Response before parsing " + responseText.trim());
						// For example, "status=110<br/>nonce=ab12" parses to ["110", "ab12"]. That
						// makes result 110 and newNonce "ab12".
						String[] parsedResponse = parseServerResponse(responseText.trim());

						if (parsedResponse != null) {
							result = Integer.parseInt(parsedResponse[0]);
							if (parsedResponse.length > 1) {
								if (result == STATUS_NEW_NONCE_CREATED) {
									// User Nonce
									newNonce = parsedResponse[1].trim();
								} else {
									// User Message
									successMessage = parsedResponse[1].trim();
									Log.d("jdoe", "RechargeByCardSuccessfulMessage: "
											+ successMessage);
								}
							}
						} else {
							// 1128 marks a reply that was not all "key=value" pairs. A non-numeric
							// status throws, which is caught below as 1126.
							result = 1128;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						result = 1126;
					} catch (Exception e) {
						e.printStackTrace();
						result = 1126;
					}
				}
				connection.disconnect();

				// Every status except the new-nonce code ends the method after one request.
				if (result != STATUS_NEW_NONCE_CREATED) {
					return result;
				}

				// The server issued a new nonce: send the request once more, hashed with it
				Log.d("jdoe", "Got new nonce: " + newNonce + " Sending request again with new nonce");

				URL uri = new URL(RechargeTask.this.url);
				HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
				conn.setConnectTimeout(20*1000);
				conn.setReadTimeout(60*1000);
				// The retry must hash with the new nonce, or the server would reject a password
				// built from the old one.
				String retryHashedPassword = hashCredentials(newNonce, user, password);
				HashMap<String, String>  retryParams = new HashMap<String, String>();
				retryParams.put("user", user);
				retryParams.put("password", retryHashedPassword);
				retryParams.put("nonce", newNonce);
				retryParams.put("type", "recharge");
				retryParams.put("paymentType", String.valueOf(PAYMENT_TYPE_RECHARGE));
				if(!TextUtils.isEmpty(cardSerial)){
				retryParams.put("cardSerial", cardSerial);
				}
				retryParams.put("cardNo", cardNo);

				String retryForm = FormBodyBuilder.post(retryParams, "jdoe");
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setFixedLengthStreamingMode(retryForm.getBytes().length);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter retryOut = new PrintWriter(conn.getOutputStream());
				retryOut.print(retryForm);
				retryOut.close();
				// handle the response
				int retryStatus = conn.getResponseCode();
				Log.d("RateActivity","HTTP status code "+ retryStatus);
				if (retryStatus != HttpURLConnection.HTTP_OK) {
					Log.e("jdoe", "HTTP status code is not http ok!!!. status code : "+retryStatus);
				} else {
					BufferedReader in = new BufferedReader( new InputStreamReader(conn.getInputStream()));
					String inputLine;
					StringBuffer retryResponse = new StringBuffer();
					while ((inputLine = in.readLine()) != null) {
						retryResponse.append(inputLine);
					}
					in.close();
					String retryResponseText = retryResponse.toString().trim();

					Log.d("jdoe", "Response before parsing " + retryResponseText);
					try {
						Log.d("jdoe","Response before parsing " + retryResponseText.trim());
						String[] retryParsedResponse = parseServerResponse(retryResponseText.trim());

						if (retryParsedResponse != null) {
							result = Integer.parseInt(retryParsedResponse[0]);
							// The retry's status is returned as is. If it is the new-nonce code
							// again, no further retry happens and its second value is stored as
							// successMessage.
							if (retryParsedResponse.length > 1) {
								// User Message
								successMessage = retryParsedResponse[1].trim();
								Log.d("jdoe",
										"RechargeByCardSuccessfulMessage: "
												+ successMessage);
							}
						} else {
							result = 1128;
						}
					} catch (ParseException e) {
						e.printStackTrace();
						result = 1126;
					} catch (Exception e) {
						e.printStackTrace();
						result = 1126;
					}
				}
				conn.disconnect();
				return result;
			} catch (Exception e) {
				Log.e("jdoe", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
				// Retry with the latest nonce, up to five attempts in all
				attemptCount++;
				// With attemptCount starting at 0, the fifth failure returns 1125 instead of
				// calling again.
				if (attemptCount >= 5) {
					return 1125;
				}
				// newNonce is the server's latest nonce if one was parsed before the failure, and
				// otherwise the nonce this call was given.
				return sendCardRecharge(cardNo, cardSerial, newNonce);
			}
		}

		/**
		 * Posts a pin recharge with the Apache client. A request that throws leaves httpResponse
		 * null, which gives -1.
		 */
		private int sendPinRecharge(String PinNo, String pinPassword,
				String password, String nonce) {
			Log.d("jdoe", "*******Inside rechargeRequestByPinHttpPost*******");
			HttpResponse httpResponse = null;
			try {
				AbstractHttpClient httpClient = new DefaultHttpClient();
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
	            ArrayList params = new ArrayList(1);
	            params.add(new BasicNameValuePair("user", user));
	            params.add(new BasicNameValuePair("nonce", nonce));
	            // Here password is the parameter, the already hashed value, which hides the task's
	            // plain password field.
	            params.add(new BasicNameValuePair("password", password));
				params.add(new BasicNameValuePair("type", "recharge"));
	            params.add(new BasicNameValuePair("paymentType", String.valueOf(PAYMENT_TYPE_PIN)));
	            params.add(new BasicNameValuePair("pinNo", PinNo));
	            params.add(new BasicNameValuePair("pinPassword", pinPassword));
	            httpPost.setEntity(new UrlEncodedFormEntity(params, null));
	            httpResponse = httpClient.execute(httpPost);
			} catch (Exception e) {
				Log.e("jdoe",
						"Exeption during httpExecute of rechargeRequestByPinHttpPost -"
								+ e);
			}

			int result = -1;

			HttpEntity responseEntity = httpResponse == null ? null : httpResponse.getEntity();
			if (responseEntity == null) {
				Log.d("jdoe", "responseEntity is null");
			} else {
				try {
					String responseText = EntityUtils.toString(httpResponse.getEntity());
					Log.d("jdoe", "Response before parsing " + responseText.trim());
					String[] parsedResponse = parseResponse(responseText.trim());
					if (parsedResponse != null) {
						result = Integer.parseInt(parsedResponse[0]);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
                    e.printStackTrace();
                }
			}
			return result;
		}

		/**
		 * Posts a balance transfer of amount to pinNo with the hashed password. Failures and
		 * unparseable replies give -1, as in the pin request.
		 */
		private int sendBalanceTransfer(String pinNo, String amount,
				String password, String nonce) {
			Log.d("jdoe", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");

			HttpResponse httpResponse = null;
			try {
				AbstractHttpClient httpClient = new DefaultHttpClient();
				HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
	            ArrayList params = new ArrayList(1);
	            params.add(new BasicNameValuePair("user", user));
	            params.add(new BasicNameValuePair("nonce", nonce));
	            params.add(new BasicNameValuePair("password", password));
	            // Unlike the card and pin requests, no paymentType field is sent. The server tells
	            // requests apart by type.
	            params.add(new BasicNameValuePair("type", "balanceTransfer"));
	            params.add(new BasicNameValuePair("pinNoToRecharge", pinNo));
	            params.add(new BasicNameValuePair("transferAmount", amount));
	            httpPost.setEntity(new UrlEncodedFormEntity(params, null));
	            httpResponse = httpClient.execute(httpPost);

	            Log.v("jdoe", "Balance Tranfer URL: " + url + "user=" + user
						+ "&nonce=" + nonce
						+ "&type=balanceTransfer" + "&pinNoToRecharge=" + pinNo
						+ "&transferAmount=" + amount);
			} catch (Exception e) {
				Log.e("jdoe",
						"Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -"
								+ e);
			}

			int result = -1;

			HttpEntity responseEntity = httpResponse == null ? null : httpResponse.getEntity();
			if (responseEntity == null) {
				Log.d("jdoe", "responseEntity is null");
			} else {
				try {
					String responseText = EntityUtils
							.toString(httpResponse.getEntity());
					Log.d("jdoe", "Response before parsing "
							+ responseText.trim());
					String[] parsedResponse = parseResponse(responseText.trim());
					if (parsedResponse != null) {
						result = Integer.parseInt(parsedResponse[0]);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}catch (Exception e) {
                    e.printStackTrace();
                }
			}
			return result;
		}
	}

	/**
	 * The only public entry point. It always runs a card recharge, with args[0] as cardNo and
	 * args[1] as cardSerial.
	 */
	public void startRecharge(String url, String user, String password,
			String cardNo, String cardSerial) {
		// Reset before each run so every card recharge gets its own five attempts.
		attemptCount = 0;
		new RechargeTask(url, user, password, PAYMENT_TYPE_RECHARGE)
				.execute(new String[] { cardNo, cardSerial });
	}



	/**
	 * Used by the card recharge. It splits on "<br/>" when present, and otherwise on commas. It
	 * returns the trimmed value of each pair in order, or null if any piece is not exactly one
	 * "key=value".
	 */
	private static String[] parseServerResponse(final String serverResponse) {
		Log.d("jdoe", "Trying to parse server response");

		final String[] keyValPairs;
		if (serverResponse.contains("<br/>")) {
			keyValPairs = serverResponse.split("<br/>");
		} else {
			keyValPairs = serverResponse.split(",");
		}

		final String[] values = new String[keyValPairs.length];

		for (int i = 0; i < keyValPairs.length; i++) {
			final String[] keyValue = keyValPairs[i].split("=");
			// A piece such as "a=b=c" or "novalue" makes the whole reply unparseable.
			if (keyValue.length != 2) {
				return null;
			}
			Log.d("jdoe", keyValPairs[i].trim());
			final String value = keyValue[1].trim();
			values[i] = value;
			Log.d("jdoe", "RechargeByCard parsed response:  " + values[i]);
		}

		return values;
	}

	/**
	 * Returns the MD5 digest of nonce+username+password, taken over UTF-8 bytes, as 32 lowercase
	 * hex characters.
	 */
	private static String hashCredentials(String nonce, String username, String password) {
		String stringToBeMd5 = nonce + username + password;
		Log.d("jdoe", "String to be md5 prepared");

		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(stringToBeMd5.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		byte byteData[] = md.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For
			// example, byte 0x0a gives 266, then "10a", then "0a", and byte -1 gives 511, then
			// "1ff", then "ff".
			sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
					.substring(1));
		}

		return sb.toString();
	}

	/**
	 * Comma-only variant used by the nonce, pin, balance-transfer and online-payment replies. It
	 * returns null if any piece is not exactly one "key=value".
	 */
	private String[] parseResponse(final String serverResponse) {
		Log.d("jdoe", "Trying to parse server response");

		final String[] keyValPairs = serverResponse.split(",");
		final String[] values = new String[keyValPairs.length];

		for (int i = 0; i < keyValPairs.length; i++) {
			final String[] keyValue = keyValPairs[i].split("=");
			if (keyValue.length != 2) {
				return null;
			}
			Log.d("jdoe", keyValPairs[i].trim());
			// Values are not trimmed here, so a reply like "status= 0" makes the caller's parseInt
			// throw, and its catch leaves the status at -1.
			final String value = keyValue[1];
			values[i] = value;
		}

		return values;
	}

	/**
	 * Posts only the user to the same URL the later request uses. Callers receive the status and,
	 * when the server sends a second pair, the nonce.
	 */
	private NonceResponse fetchNonce(String url, String user) {
		Log.d("jdoe", "**********Inside get nonce new************");
		NonceResponse nonceResponse = new NonceResponse();
		nonceResponse.statusCode = -1;

		HttpResponse httpResponse;
		try {
			AbstractHttpClient httpClient = new DefaultHttpClient();
			HttpEntityEnclosingRequestBase httpPost = new HttpPost(url);
			ArrayList params = new ArrayList(1);
			params.add(new BasicNameValuePair("user", user));
			httpPost.setEntity(new UrlEncodedFormEntity(params, null));
			httpResponse = httpClient.execute(httpPost);
			Log.v("jdoe", "Nonce URL: " + url + "user=" + user);
		} catch (Exception e) {
			Log.e("jdoe", "Exeption while http execute of get nonce - " + e);
			e.printStackTrace();
			// Returning null here, rather than a response with -1, is how doInBackground tells a
			// failed request apart from a server status.
			return null;
		}

		HttpEntity responseEntity = httpResponse.getEntity();
		if (responseEntity == null) {
			Log.d("jdoe", "responseEntity is null");
		} else {
			try {
				String responseText = EntityUtils
						.toString(httpResponse.getEntity());
				Log.d("jdoe", "Response before parsing " + responseText.trim());
				String[] parsedResponse = parseResponse(responseText.trim());

				if (parsedResponse != null) {
					// For example, "status=110,nonce=ab12" gives status 110 with nonce "ab12", and
					// "status=109" gives 109 with no nonce. Three or more pairs leave status -1.
					if (parsedResponse.length == 1) {
						nonceResponse.statusCode = Integer
								.parseInt(parsedResponse[0]);
						nonceResponse.nonce = null;
					} else if (parsedResponse.length == 2) {
						nonceResponse.statusCode = Integer
								.parseInt(parsedResponse[0]);
						nonceResponse.nonce = parsedResponse[1];
					}
				} else {
					nonceResponse.statusCode = -1;
					nonceResponse.nonce = null;
					Log.d("jdoe", "Response can not be parsed properly");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return nonceResponse;
	}

	/**
	 * Chosen by the task's constructor. The card and pin requests send 1 and 3 as the paymentType
	 * form field.
	 */
	private static final int PAYMENT_TYPE_RECHARGE = 1;
	private static final int PAYMENT_TYPE_ONLINE_PAYMENT = 2;
	private static final int PAYMENT_TYPE_PIN = 3;
	private static final int PAYMENT_TYPE_BALANCE_TRANSFER = 4;

	/**
	 * Compared with the first parsed value of a server reply. The same numbers drive the messages
	 * in onPostExecute and the names in describeResponse.
	 */
	private static final int STATUS_ONLINE_PAYMENT_SUCCESSFUL = 0;
	private static final int STATUS_INTERNAL_SERVER_ERROR = 101;
	private static final int STATUS_NEW_NONCE_CREATED = 110;
	private static final int STATUS_INVALID_NONCE = 106;
	private static final int STATUS_INVALID_USER = 109;
	private static final int STATUS_INVALID_PASSWORD = 108;
	private static final int STATUS_ONLINE_PAYMENT_INSUFFICIENT_PARAM = 105;
	private static final int STATUS_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST = 125;
	private static final int STATUS_ONLINE_PAYMENT_INVALID_PARAM = 114;
	private static final int STATUS_ONLINE_PAYMENT_INVALID_PIN = 103;
	private static final int STATUS_ONLINE_PAYMENT_CURRENCY_UNMATCHED = 124;
	private static final int STATUS_INVALID_SERIAL_CARD_NO = 119;
	private static final int STATUS_COUNT_NOT_WITHIN_VALID_RANGE = 121;
	private static final int STATUS_RECHARGE_HISTORY_FOUND = 122;
	private static final int STATUS_PAYMENT_SUCCESSFUL = 118;
	private static final int STATUS_PAYMENT_FAILURE = 120;
}
