/*
 * Drives a payment terminal's magnetic-stripe, contact IC and contactless readers through the
 * native UROPElibJni calls. Results go to a caller-supplied Handler as MessageConstant codes, and
 * the later stages also return JSON objects. A singleton keeps cardType, transType, amount, step
 * and cvmStartRet, which are shared between the caller's calls and a background reader thread. The
 * call order is init, then startKernelTrade, then continueKernelTrade, then endKernelTrade, then
 * fini. init opens the modules and starts a HandlerThread whose WorkHandler owns the reader.
 * startKernelTrade moves step to _READPAN so the reader selects the application, reads the card
 * and runs cardholder verification. continueKernelTrade runs risk analysis, endKernelTrade applies
 * the host response, and fini closes everything.
 */
package com.lib.card;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.jniexport.UROPElibJni;
import com.lib.card.constant.CardTypeConstant;
import com.lib.card.constant.MessageConstant;
import com.lib.log.Log;
import com.lib.utils.ByteUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BankCardManager {
	protected Handler mHandler;
	protected Context mContext;
	private static final String TAG = "BankCardManager";
	/**
	 * Bit mask tested against CardTypeConstant.IC, MSR and RFID. Several bits may be set at once,
	 * so the reader checks each card kind in turn during one pass.
	 */
	private int cardType = 0;// 卡标志
	private int transType;
	private String amount;// 交易金额
	private String pwd;
	/**
	 * Set from TransInfo.hasPwd as 1 or 0, and handed to SetPinCVR when CVMStart asked for an
	 * online PIN.
	 */
	private int pinMod = 1;// 是否需要密码

	/**
	 * The reader loop branches on step. _HOLLOW makes it sleep 200 ms and poll again, _CHKCARD
	 * polls for card presence, and _READPAN runs the kernel read for IC or contactless cards.
	 */
	private static final int _HOLLOW = 0;// 空闲
	private static final int _CHKCARD = 1;// 检查读卡
	private static final int _READPAN = 2;// 读卡
	private static final int _CARDHOLDERPROC = 3;// 密码

	/**
	 * Written by the reader thread from CVMStart and read later by continueKernelTrade. The value
	 * -1 means CVMStart has not run, and then no PIN step is taken before risk analysis.
	 */
	private int cvmStartRet = -1;
	private int qPbocRet = -1;
	/**
	 * Both values are matched against the CVMStart result in the reader and in
	 * continueKernelTrade.
	 */
	static final int _NEED_INPUT_ONLINE_PIN = 50;// 联机输密码
	static final int _NEED_INPUT_OFFPLAIN_PIN = 51;// 脱机输密码
	private int step = _HOLLOW;

	/**
	 * The handler and context stay null until init supplies them.
	 */
	private BankCardManager() {
		mHandler = null;
		mContext = null;
	}

	/**
	 * Saves the handler and context and sets step before the worker exists, so the new reader sees
	 * _CHKCARD on its first pass. It opens the native modules, replaces any earlier worker thread
	 * and wakes the reader with START. It returns true in every case.
	 */
	public boolean init(Handler h, Context context, TransInfo mTransInfo) {
		boolean ret = true;
		Message msg = new Message();
		mHandler = h;
		mContext = context;
		step = _CHKCARD;
		cardType = mTransInfo.cardType;

		// 底层初始化
		UROPElibJni.GMax3250Open();
		UROPElibJni.SleepEnableSuspend(0);
		// 打开IC卡模块
		UROPElibJni.ICCOpen();
		// 打开磁条卡模块
		UROPElibJni.MagCardOpen();
		UROPElibJni.PIccOpen();
		UROPElibJni.PEDatasInit();

		// A worker left over from an earlier init without fini gets STOP queued before quitSafely,
		// so its handler still processes STOP before the looper ends.
		if (mWorkHandlerThread != null) {
			if (mWorkHandler != null) {
				Message m = new Message();
				m.what = MESSAGE_CARD_STOP;
				mWorkHandler.sendMessage(m);
			}
			mWorkHandlerThread.quitSafely();
			mWorkHandlerThread = null;
		}

		// The constructor blocks in getLooper until the looper exists. startThread then builds
		// mWorkHandler, which must be non-null before the START message below is obtained.
		mWorkHandlerThread = new WorkHandlerThread("CARD");
		mWorkHandlerThread.startThread();

		final Message m = Message.obtain(mWorkHandler, MESSAGE_CARD_START);
		mWorkHandler.sendMessage(m);

		// The timeout is in seconds. It is posted to the caller's handler as MSG_READER_ERR_TIMEOUT
		// and is removed when a card is detected or in fini().
		if (mTransInfo.timeOut > 0) {
			// 读卡超时消息
			msg.what = MessageConstant.MSG_READER_ERR_TIMEOUT;
			// With timeOut 60 the message arrives after 60000 ms unless it is removed first. The
			// long literal keeps the product from overflowing int.
			mHandler.sendMessageDelayed(msg, mTransInfo.timeOut * 1000L);
		}
		return ret;
	}

	/**
	 * For an IC card that is no longer seated, this posts MSG_IC_ERR_PUSHOUT_CARD, returns false
	 * and leaves step unchanged. Otherwise step becomes _READPAN, and the reader picks that up on
	 * its next pass. For non-IC types status stays 0, so the step always advances.
	 */
	public boolean startKernelTrade(TransInfo mTransInfo) {
		boolean ret = true;
		cardType = mTransInfo.cardType;
		transType = mTransInfo.transType;
		try {
			amount = mTransInfo.amount;
		} catch (Exception e) {
			Message msg = mHandler.obtainMessage(MessageConstant.MSG_EXTPOS_ERR_GENERAL);
			mHandler.sendMessage(msg);
			Log.printLog("BankCardManager输入金额格式错误");
		}

		Log.printLog("BankCardManagerreadCard:startKernelTrade() cardType: " + cardType + " transType: " + transType
		        + "");
		int status = 0;
		// The removal check runs only for IC.
		if ((cardType & CardTypeConstant.IC) != 0) {
			byte[] iccInfo = new byte[4];
			status = UROPElibJni.ICCCheck(iccInfo);
			if (status != 0) {
				Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_PUSHOUT_CARD);
				mHandler.sendMessage(msg);
				ret = false;
			}
		}
		if (status == 0)
			step = _READPAN;
		return ret;
	}

	public JSONObject continueKernelTrade(TransInfo mTransInfo) throws Exception {
		JSONObject jsonObject = new JSONObject();
		// A TransInfo without a password yields 0, which tells the kernel through SetPinCVR that
		// no online PIN follows.
		pinMod = mTransInfo.hasPwd ? 1 : 0;
		pwd = mTransInfo.pwd;
		Log.printLog("BankCardManagercontinueKernelTrade() cardType: " + cardType + " transType: " + transType + "");
		int status = 0;
		if ((cardType & CardTypeConstant.IC) != 0) {
			byte[] iccInfo = new byte[4];
			status = UROPElibJni.ICCCheck(iccInfo);
			// The non-zero status skips every kernel step, so the returned object holds only
			// success and msg.
			if (status != 0) {
				jsonObject.put("success", false);
				jsonObject.put("msg", "中途拔卡");

			}
		}
		if (status == 0) {

			// cvmStartRet comes from the reader's _READPAN pass. If that pass has not run, -1
			// falls to the default and risk analysis runs directly.
			switch (cvmStartRet) {
				case _NEED_INPUT_ONLINE_PIN:
					// 通知底层是否需要联机密码
					UROPElibJni.SetPinCVR(pinMod);
					break;
				case _NEED_INPUT_OFFPLAIN_PIN:
					// An empty pwd skips the offline PIN call. A null pwd throws
					// NullPointerException, which leaves the method through its throws clause.
					if (pwd.length() > 0)
						UROPElibJni.ProcOfflinePlantPin(pwd.getBytes(), pwd.length());

					break;
				default:
					break;
			}

			int proRiskRet = UROPElibJni.ProcRiskActAnalyse();
			Log.printLog("BankCardManagerProcRiskActAnalyse" + proRiskRet + "");

			// Results 203 and 204 build the online reply. Result 223 gives a reduced reply with
			// empty field55 and pinBlock. Any other code gives success false with the code
			// appended to msg.
			switch (proRiskRet) {
				case 203:// 需要联机处理的交易
				case 204:
					jsonObject.put("success", true);

					String field55 = getF55ForOnlineTx();
					String track2 = getTrack2();
					String balance = GetTlv(0x9F79);
					jsonObject.put("balance", balance);
					jsonObject.put("amount", amount);
					jsonObject.put("field55", field55);
					jsonObject.put("track2", track2);
					// validTime is the four characters after '='. For example,
					// "1234567890123456=2612201" gives "2612". If fewer than four characters
					// follow, substring throws and the exception leaves the method.
					if (track2 != null) {
						int index = track2.indexOf("=");
						if (index != -1) {
							String validTime = track2.substring(index + 1, index + 5);
							jsonObject.put("validTime", validTime);
						}
					} else {
						jsonObject.put("validTime", "");
					}
					String cardSeqNo = GetTlv(0x5F34);
					// GetTlv yields hex, so "01" parses to 1 and is padded to "001". A value such
					// as "0A" fails to parse and becomes "".
					cardSeqNo = FormatWithZero(cardSeqNo, "000");
					jsonObject.put("cardSeqNo", cardSeqNo);
					break;
				case 223:// 联机销账交易
					jsonObject.put("success", true);

					jsonObject.put("field55", "");
					String string = GetTlv(0x5F34);
					string = FormatWithZero(string, "000");
					jsonObject.put("cardSeqNo", string);
					jsonObject.put("pinBlock", "");
					break;
				default:
					jsonObject.put("success", false);
					jsonObject.put("msg", "本地校验错误" + proRiskRet);

					break;
			}
		}

		return jsonObject;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	/**
	 * Maps the flag to 1 or 0 for the native log switch.
	 */
	public void setEMVLog(boolean isEMVLog) {
		if (isEMVLog) {
			UROPElibJni.LogOutEnable(1);
		} else
			UROPElibJni.LogOutEnable(0);
	}

	/**
	 * 圈存脚本处理
	 */
	public JSONObject endKernelTrade(TransInfo mTransInfo) {

		// Hands the host response and authorisation codes to the kernel, checks the card, applies
		// the issuer's field 55 and returns JSON. In that JSON, success is the string "1" or "0",
		// except for card removal, where it is boolean false. retField55 holds the script result
		// as hex.
		JSONObject jsonObject = new JSONObject();

		// respField39 and respField38 must be non-null, because these lines run outside the try.
		// An empty array only skips the native call.
		if (mTransInfo.respField39.length > 0)
			UROPElibJni.SetRspCodeEmvData(mTransInfo.respField39, mTransInfo.respField39.length);
		if (mTransInfo.respField38.length > 0)
			UROPElibJni.SetAuthCodeEmvData(mTransInfo.respField38, mTransInfo.respField38.length);

		try {
			cardType = mTransInfo.cardType;
			transType = mTransInfo.transType;

			// Unlike the earlier stages, this presence check runs whatever the cardType bits are.
			byte[] iccInfo = new byte[4];
			int status = UROPElibJni.ICCCheck(iccInfo);
			if (status != 0) {
				jsonObject.put("success", false);
				jsonObject.put("retField55", "");
				jsonObject.put("errMsg", "中途拔卡");
				return jsonObject;
			}

			jsonObject.put("retField55", "");
			if (mTransInfo.respField55 != null) {
				int outResult = UROPElibJni.SetProcF55(mTransInfo.respField55, mTransInfo.respField55.length);
				if (outResult != 0) {
					jsonObject.put("success", "0");
					jsonObject.put("retField55", "");
					return jsonObject;
				}
				// For transaction EC_ASSIGN_LOAD, a failed issuer script is reported as failure even when
				// field 55 was accepted.
				if (transType == TransTypeConstant.EC_ASSIGN_LOAD) {
					int iret = UROPElibJni.GetScriptOK();
					if (iret != 0) {
						jsonObject.put("success", "0");
						jsonObject.put("retField55", "");
						jsonObject.put("errMsg", "圈存脚本执行失败");
						return jsonObject;
					}
				}
				jsonObject.put("success", "1");
				// GetF55ForScript reports the byte count in len[1]. For example, len[1] of 3
				// becomes six hex characters.
				byte[] outData = new byte[255];
				int[] len = new int[2];
				int iret = UROPElibJni.GetF55ForScript(outData, len);
				if (iret != 0) {
					jsonObject.put("retField55", "");
					return jsonObject;
				}
				String scriptF55 = bytes2HexString(outData, len[1]);
				jsonObject.put("retField55", scriptF55);

			} else {
				jsonObject.put("success", "0");
				jsonObject.put("retField55", "");
			}

		} catch (JSONException e) {
			try {
				jsonObject.put("success", "0");
				jsonObject.put("retField55", "");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * The pending timeout is removed while mHandler is still set, because the reference is cleared
	 * right after. The native modules are then closed and the worker stopped, as in init.
	 */
	public void fini() {
		if (mHandler != null) {
			mHandler.removeMessages(MessageConstant.MSG_READER_ERR_TIMEOUT);
		}

		mHandler = null;
		mContext = null;
		step = _HOLLOW;
		UROPElibJni.ICCClose();
		UROPElibJni.MagCardClose();
		UROPElibJni.PIccClose();
		UROPElibJni.GMax3250Close();

		if (mWorkHandlerThread != null) {
			if (mWorkHandler != null) {
				Message m = new Message();
				m.what = MESSAGE_CARD_STOP;
				mWorkHandler.sendMessage(m);
			}

			mWorkHandlerThread.quitSafely();
			mWorkHandlerThread = null;
		}

	}

	/**
	 * volatile lets double-checked locking in getInstance publish a fully constructed instance to
	 * other threads.
	 */
	private static volatile BankCardManager singleton;

	public static BankCardManager getInstance() {
		if (singleton == null) {
			synchronized (BankCardManager.class) {
				if (singleton == null) {
					singleton = new BankCardManager();
				}
			}
		}
		return singleton;
	}

	/**
	 * Decodes bytes as GBK and falls back to the platform default charset if GBK is unavailable.
	 */
	private static String toString(byte[] data) {
		if (data == null) {
			return null;
		}
		try {
			return new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(data);
		}
	}

	/**
	 * Both references are replaced on each init. mWorkHandler is set by
	 * WorkHandlerThread.startThread, and fini does not clear it, so the next init still sends STOP
	 * to the previous handler.
	 */
	WorkHandlerThread mWorkHandlerThread;
	WorkHandler mWorkHandler;

	private class WorkHandlerThread extends HandlerThread {
		private Looper myLooper;

		/**
		 * getLooper waits until the started thread has prepared its looper, so myLooper is valid
		 * when the constructor returns.
		 */
		public WorkHandlerThread(String name) {
			super(name);
			start();// 启动线程
			myLooper = this.getLooper();// 获取HandlerThread线程中Looper对象
		}

		/**
		 * Creating the WorkHandler also starts its reader thread, so this call is what begins card
		 * polling.
		 */
		public void startThread() {
			mWorkHandler = new WorkHandler(myLooper);
		}
	}

	/**
	 * Codes for the internal WorkHandler only; they are kept apart from the MessageConstant codes
	 * sent to the caller.
	 */
	private static final int MESSAGE_CARD_START = 1;
	private static final int MESSAGE_CARD_STOP = 2;
	private static final int MESSAGE_CARD_READ_TIMEOUT = 3;

	/**
	 * A notify with no thread already in waitTrade is lost, because nothing records it.
	 */
	private class WaitThread {
		Object syncObj = new Object();

		void waitTrade() throws InterruptedException {

			synchronized (syncObj) {
				syncObj.wait();

			}
		}

		void notifyThread() {

			synchronized (syncObj) {
				syncObj.notify();
			}

		}
	}

	/**
	 * Runs on the HandlerThread's looper and turns START, STOP and READ_TIMEOUT into changes of
	 * readCardNotified and interrupts of the reader thread.
	 */
	private class WorkHandler extends Handler {
		private final Object readCardEvent = new Object();
		private boolean readCardNotified = false;// 判断读卡变量

		/**
		 * Each WorkHandler owns one reader thread, started in its constructor.
		 */
		private MSRCardThread readThread = new MSRCardThread();

		public WorkHandler(Looper loop) {
			super(loop);
			readThread.start();
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_CARD_START:
					// The flag is set and notify is called under the same lock the reader waits
					// on, so the wakeup cannot fall between the reader's check and its wait.
					synchronized (readCardEvent) {
						readCardNotified = true;
						readCardEvent.notify();
					}
					break;
				case MESSAGE_CARD_STOP:
					// STOP clears readCardNotified and interrupts the reader, so it ends after its
					// current pass; nothing starts this handler again.
					mWorkHandler.removeMessages(MESSAGE_CARD_READ_TIMEOUT);// 刷卡超时
					readCardNotified = false;
					readThread.interrupt();
					break;
				// This acts like STOP but leaves other pending READ_TIMEOUT messages in place.
				case MESSAGE_CARD_READ_TIMEOUT:
					readCardNotified = false;
					readThread.interrupt();
					break;
			}
		}

		/**
		 * One loop serves stripe, IC and contactless cards. Each pass runs while holding
		 * readCardEvent, so a START message blocks the handler thread until the current pass ends.
		 * The thread ends on an interrupt while waiting or sleeping, after the IC _READPAN pass,
		 * after some contactless outcomes or after any exception.
		 */
		private class MSRCardThread extends Thread {
			byte[] strip = new byte[2];// 检测磁条卡是否存在
			byte[] tracks = new byte[256];
			/**
			 * This object is reused across passes, so keys put by an earlier pass stay in later
			 * replies.
			 */
			JSONObject jsonObject = new JSONObject();

			@Override
			public void run() {
				super.run();

				int ret = 0;

				Log.printLog("BankCardManagerreadCard: " + android.os.Process.myPid());

				// A continue inside the synchronized block releases the lock and takes it again at
				// the top. When step is _HOLLOW and the IC bit is set, that continue also skips
				// the contactless branch.
				while (true) {
					synchronized (readCardEvent) {
						// This uses a while rather than an if, so a spurious wakeup goes back to
						// waiting unless readCardNotified was set; an interrupt from STOP ends the
						// reader.
						while (!readCardNotified) {
							try {
								readCardEvent.wait();
							} catch (Exception e) {
								e.printStackTrace();
								return;
							}
						}

						try {

							// 磁条卡
							if (step == _CHKCARD) {
								// Stripe cards are polled only while step is _CHKCARD, in the same
								// pass as the IC and contactless checks.
								if ((cardType & CardTypeConstant.MSR) != 0) {
									ret = UROPElibJni.MagCardCheck(strip);
									if (ret == 0) {
										if ((strip[0] != 0) && (strip[0] != 0)) {

											ret = UROPElibJni.MagCardGetTracks(tracks);
											if (ret == 0) {

												// Indices hold track1, track2, track3, card number,
												// validTime and service code. A swipe without track2
												// is not reported, and polling goes on.
												String[] cardInfo = getMagCardInfo(tracks);
												if (cardInfo[1] != null && !cardInfo[1].equals("")) {
													Message msg = mHandler.obtainMessage(MessageConstant.MSG_READER_MSR);

													if (cardInfo[0] == null) {
														jsonObject.put("track1", "");
													} else {
														jsonObject.put("track1", cardInfo[0]);
													}
													jsonObject.put("track2", cardInfo[1]);
													if (cardInfo[2] == null) {
														jsonObject.put("track3", "");
													} else {
														jsonObject.put("track3", cardInfo[2]);
													}
													if (cardInfo[3] == null) {
														jsonObject.put("cardNo", "");
													} else {
														jsonObject.put("cardNo", cardInfo[3]);
													}
													if (cardInfo[4] == null) {
														jsonObject.put("validTime", "");
													} else {
														jsonObject.put("validTime", cardInfo[4]);
													}
													if (cardInfo[5] == null) {
														jsonObject.put("seviceCode", "");
													} else {
														jsonObject.put("seviceCode", cardInfo[5]);
													}
													jsonObject.put("field55", "");

													// Posting STOP to its own handler clears
													// readCardNotified and interrupts this thread. The
													// next wait then throws, and the reader returns
													// after this pass.
													if (mHandler != null) {
														mWorkHandler.sendEmptyMessage(MESSAGE_CARD_STOP);
														mHandler.removeMessages(MessageConstant.MSG_READER_ERR_TIMEOUT);
														msg.obj = jsonObject;
														mHandler.sendMessage(msg);
													}
												}

											}
										}

									}
								}
							}

							// IC卡
							if ((cardType & CardTypeConstant.IC) != 0) {
								// The IC card was already detected, or no read is pending. The
								// reader idles here until startKernelTrade sets _READPAN.
								if (step == _HOLLOW) {
									try {
										Thread.sleep(200);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									continue;
								} else if (step == _CHKCARD) {
									byte[] iccInfo = new byte[4];
									ret = UROPElibJni.ICCCheck(iccInfo);
									if (ret == 0) {
										// A zero result with iccInfo[0] equal to 1 counts as a
										// seated card. Setting step to _HOLLOW parks the reader
										// until the caller starts the trade.
										if (iccInfo[0] == 1) {
											Message msg = mHandler.obtainMessage(MessageConstant.MSG_READER_IC);
											if (mHandler != null) {
												mHandler.removeMessages(MessageConstant.MSG_READER_ERR_TIMEOUT);
												mHandler.sendMessage(msg);
											}
											step = _HOLLOW;
										}
									}
								} else if (step == _READPAN) {// 读卡号

									if (transType == TransTypeConstant.IC_CASH_BALANCE) {// 电子现金需要取得卡内余额
										// Balance reads pass "0" as the amount. A false result
										// means icPbocInit has already posted an error, so the
										// reader just ends.
										boolean isTrue = icPbocInit((byte) 0, (byte) 2, (byte) 1, (byte) 1, (byte) 0, (byte) 0,
										        "0");
										if(!isTrue){
											return;
										}

										byte[] buff = new byte[128];
										ret = UROPElibJni.GetDataCmd(0x9F79, buff);
										if (ret > 0) {
											// ret is the byte count from GetDataCmd. The first six
											// hex characters are dropped, so 9 bytes give 18
											// characters, of which the last 12 are kept.
											jsonObject.put("balance", bytes2HexString(buff, ret).substring(6));
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(MessageConstant.MSG_RFID_GET_BALANCE_OK);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}
											return;

										} else {
											Log.printLog("BankCardManagerpicc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(MessageConstant.MSG_RFID_ERR_GENERAL);
												mHandler.sendMessage(msg);
											}
											return;
										}

									} // 电子现金充值，重新初始化
									else if (transType == 67) {
										// Transaction type 67 initialises with the same flow as a
										// normal trade but with the third flag set. It then
										// continues to ReadApp like the default path.
										boolean isTrue = icPbocInit((byte) 0, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 0,
										        amount);
										if(!isTrue){
											return;
										}
									} 
									else {// 正式交易重新初始化内核
										android.util.Log.d(TAG, "step startlernelTrade");
										boolean isTrue = icPbocInit((byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1,
												amount);
										if(!isTrue){
											return;
										}

									}

									// Both ReadApp and CardAuth run before either result is
									// checked. A failure in either posts MSG_IC_ERR_OFFDATAAUTH
									// and ends the reader.
									int readAppRet = UROPElibJni.ReadApp();
									int cardAuthRet = UROPElibJni.CardAuth();
									if (readAppRet != 0 || cardAuthRet != 0) {
										Log.printLog("BankCardManagericc error code 740");
										Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_OFFDATAAUTH);
										mHandler.sendMessage(msg);
										return;
									}
									UROPElibJni.ProcRestric();

									try {
										String track2 = getTrack2();
										// An empty track2 is split into card removal or a read
										// error by checking presence again.
										if (track2.equals("")) {
											byte[] iccInfo = new byte[4];
											ret = UROPElibJni.ICCCheck(iccInfo);
											if (ret != 0) {
												Log.printLog("BankCardManagericc error code 749");

												Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_PUSHOUT_CARD);
												mHandler.sendMessage(msg);
												return;
											}
											Log.printLog("BankCardManagericc error code 739");

											Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_READAPPDATA);
											mHandler.sendMessage(msg);
											return;
										}
										jsonObject.put("track3", "");
										jsonObject.put("field55", "");
										// Everything before '=' is the card number. For example,
										// "6222021234567890=2612201" gives cardNo
										// "6222021234567890" and validTime "2612". Without '=',
										// only track3 and field55 are added, and a failing
										// substring leaves cardNo "".
										int index = track2.indexOf("=");
										if (index != -1) {
											String pan = track2.substring(0, index);
											jsonObject.put("cardNo", pan);
											jsonObject.put("track2", track2);
											String dateEx = track2.substring(index + 1, index + 5);
											jsonObject.put("validTime", dateEx);

										}

									} catch (Exception e) {
										jsonObject.put("cardNo", "");
									}

									// Stored in the field so that continueKernelTrade can act on
									// the same verification result later.
									cvmStartRet = -1;
									cvmStartRet = UROPElibJni.CVMStart();

									// Results 0 and 50 go to the caller with the card data only.
									// 49 adds the certificate fields and 51 adds the remaining PIN
									// try count. Any other result is reported as MSG_IC_ERR_CARDHOLDERAUTH.
									switch (cvmStartRet) {
										case 0:
										case _NEED_INPUT_ONLINE_PIN:
											Message msg4 = mHandler.obtainMessage(MessageConstant.MSG_IC_GET_CARDNO_OK);
											msg4.obj = jsonObject;
											mHandler.sendMessage(msg4);
											break;
										case 49:
											byte[] certTypeBuf = new byte[255];
											byte[] certNoBuf = new byte[255];
											// trim removes every character up to U+0020, including
											// the zero bytes left after the text in each 255-byte
											// buffer.
											UROPElibJni.GetCert(certTypeBuf, certNoBuf);
											jsonObject.put("certificateType", new String(certTypeBuf).trim());
											jsonObject.put("certificateNo", new String(certNoBuf).trim());

											jsonObject.put("drivePinpad", cvmStartRet + "");

											Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_GET_CARDNO_OK);
											msg.obj = jsonObject;
											mHandler.sendMessage(msg);
											break;
										case _NEED_INPUT_OFFPLAIN_PIN:
											int pwdCount = UROPElibJni.CheckPinCnt();
											jsonObject.put("pwdCount", pwdCount + "");
											jsonObject.put("drivePinpad", cvmStartRet + "");
											Message msg2 = mHandler.obtainMessage(MessageConstant.MSG_IC_GET_CARDNO_OK);
											msg2.obj = jsonObject;
											mHandler.sendMessage(msg2);
											break;
										default:
											Message msg3 = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_CARDHOLDERAUTH);
											mHandler.sendMessage(msg3);
											break;
									}
									// The return ends this reader thread, so a later card read
									// needs a fresh init.
									android.util.Log.d(TAG, "step startlernelTrade end");
									return;
								}
							}
							// 非接卡
							if ((cardType & CardTypeConstant.RFID) != 0) {
								if (step == _HOLLOW) {
									try {
										Thread.sleep(200);
									} catch (Exception e) {
										e.printStackTrace();
										return;
									}
									continue;
								} else if (step == _CHKCARD) {
									// A zero result counts as a card in the field. The internal
									// and caller timeouts are both cancelled before
									// MSG_READER_RFID is posted.
									ret = UROPElibJni.PIccCheck();
									if (ret == 0) {
										if (mHandler != null) {
											mWorkHandler.removeMessages(MESSAGE_CARD_READ_TIMEOUT);
											Message msg = mHandler.obtainMessage(MessageConstant.MSG_READER_RFID);
											mHandler.removeMessages(MessageConstant.MSG_READER_ERR_TIMEOUT);
											mHandler.sendMessage(msg);
										}
										step = _HOLLOW;
									}
								} else if (step == _READPAN) {
									if (transType == TransTypeConstant.EC_CASH_BALANCE) {// 电子现金需要取得卡内余额
										Log.printLog("BankCardManagerpicc EC_CASH_BALANCE");
										// Contactless balance reads use card mode 1 and flow 3
										// with amount "0", then read and trim the data as on the
										// IC path.
										boolean isTrue = icPbocInit((byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 49, (byte) 0,
										        "0");
										if(!isTrue){
											return;
										}
										byte[] buff = new byte[128];
										ret = UROPElibJni.GetDataCmd(0x9F79, buff);
										if (ret > 0) {
											jsonObject.put("balance", bytes2HexString(buff, ret).substring(6));
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(MessageConstant.MSG_RFID_GET_BALANCE_OK);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
											}
											return;
										} else {
											Log.printLog("BankCardManagerpicc EC_CASH_BALANCE  error");
											if (mHandler != null) {
												Message msg = mHandler.obtainMessage(MessageConstant.MSG_RFID_ERR_GENERAL);
												mHandler.sendMessage(msg);
											}
											return;
										}

									} // 电子现金充值
									else {
										int onlineFlag = 0;
										int icEc = 0;
										// Transaction EC_SALE_OFFLINE runs with the EC flag on and no forced
										// online. Every other type runs with the EC flag off and
										// forced online.
										if (transType == TransTypeConstant.EC_SALE_OFFLINE) {
											icEc = 1;
											onlineFlag = 0;
										} else {
											icEc = 0;
											onlineFlag = 1;
										}

										boolean mIsTrue = icPbocInit((byte) 1, (byte) 3, (byte) icEc, (byte) 1, (byte) 49,
												(byte) onlineFlag, amount);
										if(!mIsTrue){
											return;
										}

										// Only ReadApp is checked here. Card data validity is left
										// to the QPbocFDDA result below.
										int readAppRet = UROPElibJni.ReadApp();

										if (readAppRet != 0) {
											Log.printLog("BankCardManagericc error code 740");
											Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_OFFDATAAUTH);
											mHandler.sendMessage(msg);
											return;
										}
										qPbocRet = -1;
										qPbocRet = UROPElibJni.QPbocFDDA();

										// Results 50 and 223 report track2 and cardNo after
										// telling the kernel that no PIN is needed. Results 203
										// and 204 report online data. Any other result posts
										// MSG_RFID_ERR_GENERAL.
										switch (qPbocRet) {
											case 50:// 密码
											case 223:// 联机销账交易
												 jsonObject.put("track1", "");
												String track2 = getTrack2();
												 jsonObject.put("track2", track2);
												 jsonObject.put("track3", "");
												String cardNo = getCardNo();
												 jsonObject.put("cardNo", cardNo);
												UROPElibJni.SetPinCVR(0);// 设置为不需要密码
												Message msg1 = mHandler.obtainMessage(MessageConstant.MSG_RFID_GET_DATA_OK);
												msg1.obj = jsonObject;
												mHandler.sendMessage(msg1);
												break;
											case 203:
											case 204:// 联机交易
												String ecField55 = getF55ForOnlineTx();
												String track2ForEd = getTrack2();
												jsonObject.put("amount", amount);
												jsonObject.put("field55", ecField55);
												jsonObject.put("track2", track2ForEd);
												if (track2ForEd != null) {
													int index = track2ForEd.indexOf("=");

													if (index != -1) {
														String validTime = track2ForEd.substring(index + 1, index + 5);
														jsonObject.put("validTime", validTime);
													}
												} else {
													jsonObject.put("validTime", "");
												}
												String string = GetTlv(0x5F34);
												string = FormatWithZero(string, "000");
												jsonObject.put("cardSeqNo", string);
												
												// 卡片未返回余额时重新读取

												String balance = GetTlv(0x9F5D);
												jsonObject.put("balance", balance);
												// With no balance under 9F5D, the kernel is set up
												// again in balance mode and 9F79 is read as in the
												// balance path. If that setup fails, break skips
												// MSG_RFID_EC_SALE_OK, because icPbocInit already
												// posted its error.
												if (TextUtils.isEmpty(balance)) {
													
													boolean isTrue = icPbocInit((byte) 1, (byte) 3, (byte) 1, (byte) 1, (byte) 49,
															(byte) 0, "0");
													if(!isTrue){
														break;
													}

													byte[] buff = new byte[128];
													ret = UROPElibJni.GetDataCmd(0x9F79, buff);
													if (ret > 0) {
														jsonObject.put("balance",
																bytes2HexString(buff, ret).substring(6));

													} else {
														 jsonObject.put("balance", "");
													}
												}

												Message msg = mHandler.obtainMessage(MessageConstant.MSG_RFID_EC_SALE_OK);
												msg.obj = jsonObject;
												mHandler.sendMessage(msg);
												break;
											default:
												Message msg2 = mHandler.obtainMessage(MessageConstant.MSG_RFID_ERR_GENERAL);
												mHandler.sendMessage(msg2);
												break;
										}
									}
									android.util.Log.d(TAG, "picc step startKernelTrade end");
									// Unlike the IC path, this does not return. The reader goes
									// back to idling and keeps polling.
									step = _HOLLOW;
								}
							}
						} catch (Exception e) {
							// Any exception in a pass, whether JSON or native, posts
							// MSG_READER_ERR_GENERAL with the partly filled jsonObject and ends
							// the reader.
							if (mHandler != null) {
								Message msg = mHandler.obtainMessage(MessageConstant.MSG_READER_ERR_GENERAL);
								msg.obj = jsonObject;
								mHandler.sendMessage(msg);
							}
							e.printStackTrace();
							return;
						}
					}
				}
			}

		}
	}

	/**
	 * 工具类 从缓冲数据中解析磁条卡信息
	 */
	@SuppressLint("DefaultLocale")
	private String[] getMagCardInfo(byte[] Tracks) {
		// Each block is a tag byte (0xD1, 0xD2 or 0xD3), a length byte and that many data bytes.
		// After a block, i points at the byte after its data, where the next tag check starts. A
		// buffer of all zero bytes leaves every entry null.
		String[] cardInfo = new String[6];
		int len = Tracks.length;
		int Tlen = 0;

		for (int i = 0; i < len; i++) {

			if (i + 1 < len && Tracks[i] == (byte) 0xD1) {// 判断磁道1
				Tlen = Tracks[++i] & 0xFF;
				// The length is clamped to the bytes left. A length byte of 200 at index 251 of a
				// 256-byte buffer becomes 4.
				if (Tlen > len - i - 1)
					Tlen = len - i - 1;
				byte[] Btrack1 = new byte[Tlen];

				System.arraycopy(Tracks, ++i, Btrack1, 0, Tlen);
				cardInfo[0] = new String(Btrack1);

				i += Tlen;
			}

			if (i + 1 < len && Tracks[i] == (byte) 0xD2)// 判断磁道2
			{
				Tlen = Tracks[++i] & 0xFF;
				if (Tlen > len - i - 1)
					Tlen = len - i - 1;
				byte[] Btrack2 = new byte[Tlen];

				System.arraycopy(Tracks, ++i, Btrack2, 0, Tlen);
				String trackTwo = new String(Btrack2);
				cardInfo[1] = trackTwo;
				int index = trackTwo.indexOf("=");
				if (index != -1) {
					String pan = trackTwo.substring(0, index);
					cardInfo[3] = pan;
					// Data bytes 0C "1234=2612201" give card number "1234", validTime "2612" and
					// service code "201". Shorter data leaves the missing fields null.
					if (index + 5 <= trackTwo.length()) {
						String validTime = trackTwo.substring(index + 1, index + 5);

						cardInfo[4] = validTime;
					}

					if (index + 8 <= trackTwo.length()) {
						String seviceCode = trackTwo.substring(index + 5, index + 8);

						cardInfo[5] = seviceCode;
					}
				}
				i += Tlen;
			}

			if (i + 1 < len && Tracks[i] == (byte) 0xD3)// 判断磁道3
			{
				Tlen = Tracks[++i] & 0xFF;
				if (Tlen > len - i - 1)
					Tlen = len - i - 1;
				byte[] Btrack3 = new byte[Tlen];

				System.arraycopy(Tracks, ++i, Btrack3, 0, Tlen);
				cardInfo[2] = new String(Btrack3);

				i += Tlen;
			}

		}
		return cardInfo;
	}

	/**
	 * 获取磁道2
	 */
	private String getTrack2() {
		try {
			// For example, GetTlv may return "6222021234567890D2612201F", which becomes
			// "6222021234567890=2612201". Because GetTlv yields "" rather than null, this method
			// never returns null.
			String track2 = GetTlv(0x57);

			track2 = track2.replace("D", "=");
			// F作为填充字符。去除该字符
			track2 = track2.replace("F", "");

			return track2;

		} catch (Exception e) {
			e.printStackTrace();

		}
		return "";
	}

	/**
	 * 获取卡号
	 */
	private String getCardNo() {
		// Returns the text before the first '='. An empty track2 splits to a single empty string,
		// so the result is "".
		try {
			String track2 = getTrack2();
			String cardNo = track2.split("=")[0];
			return cardNo;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return "";
	}

	/**
	 * Returns the first len bytes as uppercase hex, or "" when the native call reports zero or a
	 * negative length.
	 */
	public static String GetTlv(int Tag) {
		byte[] outData = new byte[255];

		int len = UROPElibJni.GetTlv(Tag, outData);

		if (len > 0) {
			return bytes2HexString(outData, len);
		}
		return "";
	}

	/**
	 * Each byte becomes two uppercase hex digits, so {0x0A, 0xFF} gives "0AFF". The count check
	 * comes after appending, so a blen of zero or less still converts the first byte. A blen
	 * longer than the array converts the whole array.
	 */
	public static String bytes2HexString(byte[] b, int blen) {
		String ret = "";
		int i = 0;

		for (byte element : b) {
			String hex = Integer.toHexString(element & 255);

			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret = ret + hex.toUpperCase();

			if (++i >= blen) {
				break;
			}
		}
		return ret;
	}

	/**
	 * 获取55域数据
	 */
	public static String getF55ForOnlineTx() {
		// The native call puts the byte count in IccDatasLen[0]. The result holds twice that many
		// characters, so 100 bytes give 200, and a zero count returns "".
		String result = "";
		int[] IccDatasLen = new int[2];
		byte[] ICCDatas = new byte[256];
		byte[] ICCDatasAsc = new byte[1024];

		UROPElibJni.GetF55ForOnlineTx(ICCDatas, IccDatasLen);

		if (IccDatasLen[0] > 512)// 防止数据过大。溢出数组。
			IccDatasLen[0] = 512;// 取前512

		if (IccDatasLen[0] > 0) {
			int Bcdlen = IccDatasLen[0];
			ICCDatasAsc = new byte[Bcdlen * 2];

			ByteUtils.bcd2Asc(ICCDatasAsc, ICCDatas, Bcdlen * 2);
			result = new String(ICCDatasAsc);
		} else {
			return "";
		}

		return result;
	}

	/**
	 * 初始化内核并选择应用
	 */
	private boolean icPbocInit(byte cardMode, byte flow, byte ectsi, byte cardisSM, byte T9C, byte bForceOnline, String AuthAmt) {
		// Both failure paths post their own error message to mHandler before returning false, so
		// callers only need to stop. AuthAmt is encoded with the platform default charset.
		int initTransRet = UROPElibJni.initTrans(cardMode, flow, ectsi, cardisSM, T9C, bForceOnline, AuthAmt.getBytes());
		int createAppRet = UROPElibJni.CreateAppLists();
		// Both steps run even when initTrans fails. Either failure posts MSG_IC_ERR_APPINIT to the
		// caller.
		if (initTransRet != 0 || createAppRet != 0) {
			Log.printLog("BankCardManagerinitTrans:" + initTransRet + ",CreateAppLists:" + createAppRet + "");

			Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_APPINIT);
			mHandler.sendMessage(msg);
			return false;
		}

		byte[] retByte = new byte[1024];
		int appIndex = 0;
		int getManyAppsRet = UROPElibJni.GetManyApps(retByte);
		// When no application count comes back, initialisation counts as successful and AppSel is
		// not called.
		if (getManyAppsRet <= 0) {
			Log.printLog("BankCardManagerGetManyApps:" + getManyAppsRet);
			
			return true;
		}
		// appIndex stays 0, so the first application in the list is selected.
		int appSelRet = UROPElibJni.AppSel(appIndex);
		if (appSelRet != 0) {
			Log.printLog("BankCardManagerAppSel:" + appSelRet);
			Log.printLog("BankCardManagericc error code 737");
			Message msg = mHandler.obtainMessage(MessageConstant.MSG_IC_ERR_SELECTAPP);
			mHandler.sendMessage(msg);
			return false;
		}
		return true;
	}

	/**
	 * Parses the value as a decimal int and pads it to the pattern's width. With "000", "1" gives
	 * "001" and "1234" stays "1234", while null or non-digit input gives "".
	 */
	private String FormatWithZero(String strValue, String pattern) {
		String output = "";
		try {
			Integer iIntegerValue = Integer.parseInt(strValue);
			DecimalFormat df = new DecimalFormat(pattern);
			output = df.format(iIntegerValue);
		} catch (Exception e) {
			// 格式错误时返回空串
		}

		return output;
	}

}
