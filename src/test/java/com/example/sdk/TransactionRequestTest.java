/*
 * Robolectric tests drive TransactionRequest through its dialogs against a DcbServer on loopback:
 * each test sets the SIM operator, starts a request with fixed game fields, types a phone number,
 * clicks a price button and waits for the dialog or toast that follows. Volley answers on its own
 * threads and delivers through the main looper, so the helpers sleep and idle that looper while
 * polling. setUp points the static inquiry URL, and start points each request's charge URL, at a
 * fresh server, and tearDown stops it.
 */
package com.example.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dcb.DcbServer;

@RunWith(RobolectricTestRunner.class)
public class TransactionRequestTest {
	private static final String GUID="merchant-guid";
	private static final String SECRETKEY="merchant-secret";
	private Activity activity;
	private DcbServer server;

	@Before
	public void setUp() throws Exception {
		activity=Robolectric.buildActivity(Activity.class).setup().get();
		server=new DcbServer(GUID, SECRETKEY);
		// The field is static and the server's port changes each run, so it is reset before every
		// test.
		TransactionRequest.url=server.address()+"/dcb/transaction";
	}

	@After
	public void tearDown(){
		server.stop();
	}

	/**
	 * The SIM code is set before construction because the constructor already acts on the carrier;
	 * an unlisted code only gives a toast.
	 */
	private TransactionRequest start(String simOperator, String secretkey){
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator(simOperator);
		Map<String, String> map=new HashMap<String, String>();
		String[] keys={"gameid", "umacid", "uid", "uname", "utime", "gid", "sid", "utype", "unit"};
		String[] values={"g1", "m1", "u1", "name", "1700000000", "7", "s1", "1", "gems"};
		for(int i=0;i<keys.length;i++){
			map.put(keys[i], values[i]);
		}
		TransactionRequest request=new TransactionRequest(activity, GUID, secretkey, map);
		// Set after construction, which is early enough because the charge is posted only once a
		// price is picked.
		request.url2=server.address()+"/dcb-direct/transaction";
		return request;
	}

	private int id(String name){
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	private static AlertDialog latest(){
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * The idle runs the work that the button click posted, such as opening the price list.
	 */
	private void answerPhone(String number, int button){
		((EditText) latest().findViewById(id("edit_phonenumber"))).setText(number);
		latest().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pick(String priceId){
		assertTrue(latest().findViewById(id(priceId)).performClick());
	}

	/**
	 * Polls up to 200 times, 25 ms apart, so about 5 s, then fails if the value is still null.
	 */
	private static <T> T await(Supplier<T> found) throws InterruptedException {
		for(int i=0;i<200&&found.get()==null;i++){
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull(found.get());
		return found.get();
	}

	private static String awaitDialog(Class<? extends AlertDialog> type) throws InterruptedException {
		// Type and isShowing are both checked because the previous dialog stays the latest one
		// until the awaited dialog is created.
		AlertDialog dialog=await(() -> type.isInstance(latest())&&latest().isShowing()?latest():null);
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void otherCarrierIsRefusedWithAToast(){
		start("46000", SECRETKEY);
		assertEquals("Sorry, we only charge via Telkomsel,XL and Indosat.", ShadowToast.getTextOfLatestToast());
		// A null latest dialog means the refusal opened no dialog at all.
		assertNull(latest());
	}

	@Test
	public void yesOpensTheCarriersPriceList(){
		start("51010", SECRETKEY);
		answerPhone("081234567890", AlertDialog.BUTTON_POSITIVE);
		assertEquals("081234567890", TransactionRequest.msisdn);
		assertNotNull(latest().findViewById(id("price_5000")));

		// A second request in the same test, for an Indosat code, shows that each carrier gets its
		// own price buttons.
		start("51021", SECRETKEY);
		answerPhone("085612345678", AlertDialog.BUTTON_POSITIVE);
		assertNotNull(latest().findViewById(id("price2200")));
		assertNull(latest().findViewById(id("price_5000")));
	}

	@Test
	public void noClearsThePhoneAndOpensNoPriceList(){
		TransactionRequest request=start("51010", SECRETKEY);
		AlertDialog phoneDialog=latest();
		answerPhone("081234567890", AlertDialog.BUTTON_NEGATIVE);
		assertEquals("", request.phonenumber.getText().toString());
		assertFalse(phoneDialog.isShowing());
		// NO opens no new dialog, so the dismissed phone dialog is still the latest.
		assertEquals(phoneDialog, latest());
	}

	@Test
	public void telkomselChargeIsSignedAndInquired() throws Exception {
		start("51010", SECRETKEY);
		answerPhone("081234567890", AlertDialog.BUTTON_POSITIVE);
		pick("price_5000");
		// The reference joins the game values with dashes and puts 5000 and 250 after sid; the
		// server answers it unpaid with status -1, so an ErrorMessageDialog appears.
		assertEquals("Transaction g1-m1-u1-name-1700000000-7-s1-5000-250-1-gems is not paid", awaitDialog(ErrorMessageDialog.class));
		JSONObject charge=server.transactions.get("g1-m1-u1-name-1700000000-7-s1-5000-250-1-gems");
		assertEquals(GUID, charge.getString("guid"));
		assertEquals("TELKOMSEL", charge.getString("channel"));
		assertEquals("081234567890", charge.getString("msisdn"));
		assertEquals("5000", charge.getString("amount"));
		assertTrue(charge.getString("urlAck").startsWith("http://game.example/"));
	}

	@Test
	public void smsConfirmationInquiresThePayment() throws Exception {
		start("51011", SECRETKEY);
		answerPhone("081712345678", AlertDialog.BUTTON_POSITIVE);
		pick("price11000");
		assertEquals("Reply YES to the SMS sent to 081712345678 to pay IDR 11000", awaitDialog(ConfirmDialog.class));
		// The transaction is marked paid before YES, so the inquiry gets status 0 and
		// InquiryRequest shows a toast instead of a dialog.
		server.transactions.get(TransactionRequest.reference).put("paid", true);
		latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("IDR 11000 paid", await(ShadowToast::getTextOfLatestToast));
	}

	@Test
	public void refusedChargeShowsTheServicesMessage() throws Exception {
		// A wrong secret gives a signature the server rejects before it stores anything.
		start("51010", "wrong-secret");
		answerPhone("081234567890", AlertDialog.BUTTON_POSITIVE);
		pick("price_10000");
		assertEquals("Invalid merchant or signature", awaitDialog(ErrorMessageDialog.class));
		assertTrue(server.transactions.isEmpty());
	}

	@Test
	public void unreachableServiceShowsTheNetworkError() throws Exception {
		start("51001", SECRETKEY);
		answerPhone("085612345678", AlertDialog.BUTTON_POSITIVE);
		// Stopping the server after the price list opens makes the charge post fail to connect.
		server.stop();
		pick("price5500");
		assertTrue(awaitDialog(ErrorMessageDialog.class).startsWith("com.android.volley.NoConnectionError"));
	}

	@Test
	public void timedOutChargeIsNotPostedTwice() throws Exception {
		TransactionRequest request=start("51010", SECRETKEY);
		answerPhone("081234567890", AlertDialog.BUTTON_POSITIVE);
		// Port 0 picks a free port; this socket accepts connections but never answers.
		ServerSocket silent=new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		List<Socket> posts=new CopyOnWriteArrayList<Socket>();
		// Records every connection; closing the socket makes accept throw, which ends the loop.
		new Thread(() -> {
			try {
				while(true){
					posts.add(silent.accept());
				}
			} catch (IOException e) {
			}
		}).start();
		request.url2="http://127.0.0.1:"+silent.getLocalPort()+"/dcb-direct/transaction";
		pick("price_5000");
		// Waits 10.5 s for the unanswered charge to time out before polling for the dialog.
		Thread.sleep(10500);
		assertTrue(awaitDialog(ErrorMessageDialog.class).startsWith("com.android.volley.TimeoutError"));
		// A single accepted connection shows the charge was sent only once, with no retry.
		assertEquals(1, posts.size());
		silent.close();
	}
}
