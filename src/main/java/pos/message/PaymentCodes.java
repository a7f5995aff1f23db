/*
 * Translates codes that come up in card payments into text for display and into small numbers. Two
 * static maps, filled once when the class loads, map the first six digits of a card number to a
 * bank name and to a drawable logo id; the two lookups fall back to a fixed label or -1.
 * Transaction codes map to a menu title and to an internal process number. Response codes map to
 * strings from the application context, and the table used is chosen on each call by the switch
 * type stored in preferences. A separate table covers TMS replies, and two predicates sort
 * response codes into retry and pending groups.
 */
package pos.message;

import android.content.Context;

import app.settings.AppPreferences;
import ir.co.meldavo.pos.R;
import ir.co.meldavo.pos.model.Application;

import java.util.HashMap;

public class PaymentCodes {

	/*Bank codes data
	 * Every PAN number ( card number ) has 6 first digits which equals to its bank PAN code
	 * */
	// keys = bank PAN codes, values = bank names
	private static HashMap<String, String> bankNames = new HashMap<String, String>();
	// keys = bank PAN codes, values = logo resources
	private static HashMap<String, Integer> bankLogos = new HashMap<String, Integer>();

	// Initialize data
	static {
		// Keys are exact six-character strings, so a lookup matches only when the caller passes
		// exactly the first six digits of a card number. Several keys can share one name: 622106,
		// 622108, 639194 and 627884 all map to the same value.
		bankNames.put("603799", "ملی");
		bankNames.put("589210", "سپه");
		bankNames.put("627648", "توسعه صادرات");
		bankNames.put("207177", "توسعه صادرات");
		bankNames.put("627961", "صنعت و معدن");
		bankNames.put("603770", "کشاورزی");
		bankNames.put("639217", "کشاورزی");
		bankNames.put("628023", "مسکن");
		bankNames.put("627760", "پست بانک");
		bankNames.put("502908", "توسعه تعاون");
		bankNames.put("627412", "اقتصاد نوین");
		bankNames.put("622106", "پارسیان");
		bankNames.put("622108", "پارسیان");
		bankNames.put("639194", "پارسیان");
		bankNames.put("627884", "پارسیان");
		bankNames.put("502229", "پاسارگاد");
		bankNames.put("639347", "پاسارگاد");
		bankNames.put("627488", "کارآفرین");
		bankNames.put("502910", "کارآفرین");
		bankNames.put("621986", "سامان");
		bankNames.put("639346", "سینا");
		bankNames.put("639607", "سرمایه");
		bankNames.put("636214", "آینده");
		bankNames.put("502806", "شهر");
		bankNames.put("504706", "شهر");
		bankNames.put("502938", "دی");
		bankNames.put("603769", "صادرات");
		bankNames.put("610433", "ملت");
		bankNames.put("991975", "ملت");
		bankNames.put("627353", "تجارت");
		bankNames.put("585983", "تجارت");
		bankNames.put("589463", "رفاه");
		bankNames.put("627381", "انصار");
		bankNames.put("639370", "مهر اقتصاد");
		bankNames.put("505785", "ایران زمین");
		bankNames.put("639599", "قوامین");
		bankNames.put("505416", "گردشگری");
		bankNames.put("636795", "مرکزی");
		bankNames.put("606373", "مهر");
		bankNames.put("636949", "حکمت");
		bankNames.put("504172", "رسالت");
		bankNames.put("505801", "کوثر");
		bankNames.put("628157", "توسعه");
		bankNames.put("606256", "عسگریه");
		
		
		// Update Logos when update list
		bankLogos.put("603799", R.drawable.bank_melli);// ملی
		bankLogos.put("589210", R.drawable.bank_sepah);// سپه
		bankLogos.put("627648", R.drawable.bank_tose_saderat);// توسعه صادرات
		bankLogos.put("207177", R.drawable.bank_tose_saderat);// توسعه صادرات
		bankLogos.put("627961", R.drawable.bank_sanat_madan);// صنعت و معدن
		bankLogos.put("603770", R.drawable.bank_keshavarzi);// کشاورزی
		bankLogos.put("639217", R.drawable.bank_keshavarzi);// کشاورزی
		bankLogos.put("628023", R.drawable.bank_maskan);// مسکن
		bankLogos.put("627760", R.drawable.bank_post);// پست بانک
		bankLogos.put("502908", R.drawable.bank_tosee_taavon);// توسعه تعاون
		bankLogos.put("627412", R.drawable.bank_en);// اقتصاد نوین
		bankLogos.put("622106", R.drawable.bank_parsian);// پارسیان
		bankLogos.put("622108", R.drawable.bank_parsian);// پارسیان
		bankLogos.put("639194", R.drawable.bank_parsian);// پارسیان
		bankLogos.put("627884", R.drawable.bank_parsian);// پارسیان
		bankLogos.put("502229", R.drawable.bank_pasargad);// پاسارگاد
		bankLogos.put("639347", R.drawable.bank_pasargad);// پاسارگاد
		bankLogos.put("627488", R.drawable.bank_kar_afarin);// کارآفرین
		bankLogos.put("502910", R.drawable.bank_kar_afarin);// کارآفرین
		bankLogos.put("621986", R.drawable.bank_saman);// سامان
		bankLogos.put("639346", R.drawable.bank_sina);// سینا
		bankLogos.put("639607", R.drawable.bank_sarmaye);// سرمایه
		bankLogos.put("636214", R.drawable.bank_ayande);// آینده
		bankLogos.put("502806", R.drawable.bank_shahr);// شهر
		bankLogos.put("504706", R.drawable.bank_shahr);// شهر
		bankLogos.put("502938", R.drawable.bank_day);// دی
		bankLogos.put("603769", R.drawable.bank_saderat);// صادرات
		bankLogos.put("610433", R.drawable.bank_mellat);// ملت
		bankLogos.put("991975", R.drawable.bank_mellat);// ملت
		bankLogos.put("627353", R.drawable.bank_tejarat);// تجارت
		bankLogos.put("585983", R.drawable.bank_tejarat);// تجارت
		bankLogos.put("589463", R.drawable.bank_refah);// رفاه
		bankLogos.put("627381", R.drawable.bank_ansar);// انصار
		bankLogos.put("639370", R.drawable.bank_mehr_eghtesad);// مهر اقتصاد
		bankLogos.put("505785", R.drawable.bank_iran_zamin);// ایران زمین
		bankLogos.put("639599", R.drawable.bank_ghavamin);// قوامین
		bankLogos.put("505416", R.drawable.bank_gardeshgari);// گردشگری
		bankLogos.put("636795", R.drawable.bank_markazi);// مرکزی
		bankLogos.put("606373", R.drawable.bank_mehr);// مهر
		bankLogos.put("636949", R.drawable.bank_hekmat);// حکمت
		bankLogos.put("504172", R.drawable.bank_resalat);// رسالت
		bankLogos.put("505801", R.drawable.bank_kosar);// کوثر
		bankLogos.put("628157", R.drawable.bank_etebari_tosee);// توسعه
		bankLogos.put("606256", R.drawable.bank_asgarie);// عسگریه
	}

	/**
	 * Method to get process title For displaying
	 */
	public static String getProcessTitle(String transactionCode) {
		// transactionCode must be non-null, because each branch calls equalsIgnoreCase on it. This
		// method and getProcessCode recognise the same five codes; an unrecognised code gives an
		// empty title here and -1 there.
		if (transactionCode.equalsIgnoreCase("000000")) {
			return Application.getContext().getString(R.string.main_menu_purchase);
		} else if (transactionCode.equalsIgnoreCase("170000")) {
			return Application.getContext().getString(R.string.main_menu_qabz);
		} else if (transactionCode.equalsIgnoreCase("180000")) {
			// 180000 and 220000 both give the charge_purchase title, which matches the process
			// code 1003 they share in getProcessCode.
			return Application.getContext().getString(R.string.charge_purchase);
		} else if (transactionCode.equalsIgnoreCase("220000")) {
			return Application.getContext().getString(R.string.charge_purchase);
		} else if (transactionCode.equalsIgnoreCase("690002")) {
			return Application.getContext().getString(R.string.kala_barg);
		} else {
			// An empty string, not null, marks an unknown code, so callers test isEmpty rather
			// than null to detect it.
			return "";
		}
	}

	/**
	 * Method to get the process code of a transaction code
	 */
	public static int getProcessCode(String transactionCode) {
		// For example, "000000" returns 1001 and "690002" returns 1013. Matching is on the exact
		// string, so a five-digit "17000" or a code with surrounding spaces falls through to -1.
		if (transactionCode.equalsIgnoreCase("000000")) {
			return 1001;
		} else if (transactionCode.equalsIgnoreCase("170000")) {
			return 1004;
		} else if (transactionCode.equalsIgnoreCase("180000")) {
			// Two transaction codes share 1003, so that process code cannot be mapped back to a
			// single transaction code.
			return 1003;
		} else if (transactionCode.equalsIgnoreCase("220000")) {
			return 1003;
		} else if (transactionCode.equalsIgnoreCase("690002")) {
			return 1013;
		} else {
			return -1; // Unknown label
		}
	}

	/**
	 * Method to get logo of a bank according to PAN number of customer Bank PAN code exists in the first 6 digits of a PAN
	 */
	public static int getBankLogo(String panCode) {
		// A null panCode returns -1 instead of throwing, because HashMap.containsKey(null) returns
		// false. A whole card number also misses: "6037991234567890" gives -1, while its first six
		// digits "603799" give a drawable id.
		if (bankLogos.containsKey(panCode)) {
			// containsKey is checked first, so get returns a non-null Integer here and unboxing it
			// to int cannot fail.
			return bankLogos.get(panCode);
		} else {
			// -1 is the not-found value, so callers must check for it before using the result as a
			// drawable id.
			return -1;
		}
	}

	/**
	 * Method to get name of a bank according to PAN number of customer Bank PAN code exists in the first 6 digits of a PAN
	 */
	public static String getBankName(String panCode) {
		// The lookup rules match getBankLogo: a null key, an unknown prefix or a full card number
		// reaches the fixed fallback label below instead of throwing.
		if (bankNames.containsKey(panCode)) {
			return bankNames.get(panCode);
		} else {
			// Unlike the message methods, which return an empty string, the fallback here is a
			// non-empty label.
			return "نا شناس";
		}
	}

	/**
	 * Method to get Response message; the messages differ by switch type
	 */
	public static String getResponseMessage(String resCode) {
		// The switch type is read from AppPreferences on every call, so a changed setting applies
		// to the next message. A value of 0 selects the grouped table below, and any other value
		// selects the per-code table in the else branch. resCode must be non-null in both
		// branches.
		if (AppPreferences.getInstance().getSwitchType() == 0) {

			// Conditions are tested from top to bottom and the first match returns, so moving a
			// branch can change which message a code gets. For example, "51" stops at the
			// res_e_mojodi_kafi_nist branch and never reaches the later conditions.
			if (resCode.equalsIgnoreCase("03")) {
				return Application.getContext().getString(R.string.res_e_pazirande_namotabar_ast);

			} else if (resCode.equalsIgnoreCase("33")) {
				return Application.getContext().getString(R.string.res_e_karbar_namotabar_hast);

			} else // موجودی حساب کافی نیست
			if (resCode.equalsIgnoreCase("51")) {
				return Application.getContext().getString(R.string.res_e_mojodi_kafi_nist);

			} else if (resCode.equalsIgnoreCase("58")) {
				return Application.getContext().getString(R.string.res_e_service_mojod_nist2);

			} else // پاسخ از مرکز قابل دریافت نیست
			if (resCode.equalsIgnoreCase("91")) {
				return Application.getContext().getString(R.string.res_e_pasokhi_az_markaz_daryaft_nashod);

			} else // رمز کارت نامعتبر است
			if (resCode.equalsIgnoreCase("55")) {
				return Application.getContext().getString(R.string.res_e_ramze_kart_na_motabar_hast);

			} else if (resCode.equalsIgnoreCase("00") || resCode.equalsIgnoreCase("08") || resCode.equalsIgnoreCase("16")) {
				// This table gives 00, 08 and 16 one shared success message, while the other
				// switch type gives 08 and 16 their own strings.
				return Application.getContext().getString(R.string.res_e_successful_action);

			} else if (resCode.equalsIgnoreCase("01") || resCode.equalsIgnoreCase("19") || resCode.equalsIgnoreCase("40") || resCode.equalsIgnoreCase("90") || resCode.equalsIgnoreCase("34") || resCode.equalsIgnoreCase("43")
					|| resCode.equalsIgnoreCase("63")) {
				// Each code in a group shares one generic text, so the message alone does not show
				// which of them occurred.
				return Application.getContext().getString(R.string.res_e_unsuccessfull_action);

			} else if (resCode.equalsIgnoreCase("03") || resCode.equalsIgnoreCase("05") || resCode.equalsIgnoreCase("12") || resCode.equalsIgnoreCase("14") || resCode.equalsIgnoreCase("23") || resCode.equalsIgnoreCase("30") || resCode.equalsIgnoreCase("57")
					|| resCode.equalsIgnoreCase("58") || resCode.equalsIgnoreCase("61") || resCode.equalsIgnoreCase("65") || resCode.equalsIgnoreCase("31") || resCode.equalsIgnoreCase("38") || resCode.equalsIgnoreCase("75")
					|| resCode.equalsIgnoreCase("62")) {
				return Application.getContext().getString(R.string.res_e_tarakonesh_na_motabar_ast);

			} else if (resCode.equalsIgnoreCase("15") || resCode.equalsIgnoreCase("39") || resCode.equalsIgnoreCase("41") || resCode.equalsIgnoreCase("42") || resCode.equalsIgnoreCase("44") || resCode.equalsIgnoreCase("52")
					|| resCode.equalsIgnoreCase("53") || resCode.equalsIgnoreCase("54") || resCode.equalsIgnoreCase("56") || resCode.equalsIgnoreCase("33") || resCode.equalsIgnoreCase("10")) {
				return Application.getContext().getString(R.string.res_e_kart_na_motabar_hast);

			} else if (resCode.equalsIgnoreCase("48")) {
				// 48 has a message only in this table; under the other switch type it falls
				// through to the empty string.
				return Application.getContext().getString(R.string.qabz_payed_before);

			} else if (resCode.equalsIgnoreCase("191")) {
				// 191 and 199 are three-character codes, so they match only when resCode is
				// exactly that string. In both tables they share the error_in_connect text.
				return Application.getContext().getString(R.string.error_in_connect);

			} else if (resCode.equalsIgnoreCase("94")) {
				return Application.getContext().getString(R.string.transaction_is_repeated);

			} else if (resCode.equalsIgnoreCase("199")) {
				return Application.getContext().getString(R.string.error_in_connect);

			} else {
				// Codes not listed here give an empty string rather than null.
				return "";
			}

		} else {

			// This table gives each code its own branch: 00 through 44, 51 through 68, 75, 90
			// through 96, 191 and 199. Codes 45 to 50, 69 to 74 and 76 to 89 return an empty
			// string. Codes must be zero-padded two-character strings, so "5" does not match "05".
			if (resCode.equalsIgnoreCase("00")) {
				return Application.getContext().getString(R.string.successful_transaction);
			} else if (resCode.equalsIgnoreCase("01")) {
				return Application.getContext().getString(R.string.refer_to_cart_isuer);
			} else if (resCode.equalsIgnoreCase("02")) {
				return Application.getContext().getString(R.string.sepecific_problem_refer_to_card_isuer);
			} else if (resCode.equalsIgnoreCase("03")) {
				return Application.getContext().getString(R.string.merchant_not_valid);
			} else if (resCode.equalsIgnoreCase("04")) {
				return Application.getContext().getString(R.string.zabte_cart);

			} else if (resCode.equalsIgnoreCase("05")) {
				return Application.getContext().getString(R.string.do_not_honour);
			} else if (resCode.equalsIgnoreCase("06")) {
				return Application.getContext().getString(R.string.error);
			} else if (resCode.equalsIgnoreCase("07")) {
				return Application.getContext().getString(R.string.pick_up_cart_special_condition);
			} else if (resCode.equalsIgnoreCase("08")) {
				return Application.getContext().getString(R.string.honour_with_identification);
			} else if (resCode.equalsIgnoreCase("09")) {
				return Application.getContext().getString(R.string.cart_isuer_not_valid);
			} else if (resCode.equalsIgnoreCase("10")) {
				return Application.getContext().getString(R.string.aproved_for_partial_amount);
			} else if (resCode.equalsIgnoreCase("11")) {
				return Application.getContext().getString(R.string.aproved_vip);
			} else if (resCode.equalsIgnoreCase("12")) {
				return Application.getContext().getString(R.string.transaction_invalid);
			} else if (resCode.equalsIgnoreCase("13")) {
				return Application.getContext().getString(R.string.amount_invalid);
			} else if (resCode.equalsIgnoreCase("14")) {
				return Application.getContext().getString(R.string.cart_number_invalid);
			} else if (resCode.equalsIgnoreCase("15")) {
				return Application.getContext().getString(R.string.no_such_issuer);
			} else if (resCode.equalsIgnoreCase("16")) {
				return Application.getContext().getString(R.string.approved);
			} else if (resCode.equalsIgnoreCase("17")) {
				return Application.getContext().getString(R.string.customer_cancelation);
			} else if (resCode.equalsIgnoreCase("18")) {
				return Application.getContext().getString(R.string.customer_dispute);
			} else if (resCode.equalsIgnoreCase("19")) {
				return Application.getContext().getString(R.string.re_enter_transaction);
			} else if (resCode.equalsIgnoreCase("20")) {
				return Application.getContext().getString(R.string.invalid_response);
			} else if (resCode.equalsIgnoreCase("21")) {
				return Application.getContext().getString(R.string.no_action_taken);
			} else if (resCode.equalsIgnoreCase("22")) {
				return Application.getContext().getString(R.string.suspected_mal_function);
			} else if (resCode.equalsIgnoreCase("23")) {
				return Application.getContext().getString(R.string.un_acceptable_transaction_fee);
			} else if (resCode.equalsIgnoreCase("24")) {
				return Application.getContext().getString(R.string.file_action_not_supported_by_receiver);
			} else if (resCode.equalsIgnoreCase("25")) {
				return Application.getContext().getString(R.string.unable_locate_record_on_file);
			} else if (resCode.equalsIgnoreCase("26")) {
				return Application.getContext().getString(R.string.duplicate_file_action_record);
			} else if (resCode.equalsIgnoreCase("27")) {
				return Application.getContext().getString(R.string.file_action_failed_edit_error);
			} else if (resCode.equalsIgnoreCase("28")) {
				return Application.getContext().getString(R.string.file_action_file_locked_out);
			} else if (resCode.equalsIgnoreCase("29")) {
				return Application.getContext().getString(R.string.file_action_not_successful);
			} else if (resCode.equalsIgnoreCase("30")) {
				return Application.getContext().getString(R.string.format_error);
			} else if (resCode.equalsIgnoreCase("31")) {
				return Application.getContext().getString(R.string.bank_not_supported_by_swich);
			} else if (resCode.equalsIgnoreCase("32")) {
				return Application.getContext().getString(R.string.complete_partialy);
			} else if (resCode.equalsIgnoreCase("33")) {
				return Application.getContext().getString(R.string.expired_cart);
			} else if (resCode.equalsIgnoreCase("34")) {
				// 34 through 38 all map to the same pick_up string, as do 41, 43, 44 and 67.
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("35")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("36")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("37")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("38")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("39")) {
				// The decline string is shared by 39, 40, 42, 52, 53, 59, 60, 65, 66, 91 and 92,
				// so the text cannot tell these codes apart.
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("40")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("41")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("42")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("43")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("44")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("51")) {
				return Application.getContext().getString(R.string.no_suficent_found);
			} else if (resCode.equalsIgnoreCase("52")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("53")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("54")) {
				// 54 returns the same expired_cart string as 33.
				return Application.getContext().getString(R.string.expired_cart);
			} else if (resCode.equalsIgnoreCase("55")) {
				return Application.getContext().getString(R.string.incorrect_pin);
			} else if (resCode.equalsIgnoreCase("56")) {
				return Application.getContext().getString(R.string.no_cart_record);
			} else if (resCode.equalsIgnoreCase("57")) {
				return Application.getContext().getString(R.string.transaction_not_permited_cart_holder);
			} else if (resCode.equalsIgnoreCase("58")) {
				return Application.getContext().getString(R.string.transaction_not_permited_for_terminal);
			} else if (resCode.equalsIgnoreCase("59")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("60")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("61")) {
				return Application.getContext().getString(R.string.exceeded_amount_limit);
			} else if (resCode.equalsIgnoreCase("62")) {
				return Application.getContext().getString(R.string.restricted_cart);
			} else if (resCode.equalsIgnoreCase("63")) {
				return Application.getContext().getString(R.string.security_violation);
			} else if (resCode.equalsIgnoreCase("64")) {
				return Application.getContext().getString(R.string.orginal_amount_incorrect);
			} else if (resCode.equalsIgnoreCase("65")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("66")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("67")) {
				return Application.getContext().getString(R.string.pick_up);
			} else if (resCode.equalsIgnoreCase("68")) {
				return Application.getContext().getString(R.string.responce_received_too_late);
			} else if (resCode.equalsIgnoreCase("75")) {
				return Application.getContext().getString(R.string.allowable_number_of_pin_tries_exceeded_Decline);
			} else if (resCode.equalsIgnoreCase("90")) {
				return Application.getContext().getString(R.string.cut_off_in_progress);
			} else if (resCode.equalsIgnoreCase("91")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("92")) {
				return Application.getContext().getString(R.string.decline);
			} else if (resCode.equalsIgnoreCase("93")) {
				return Application.getContext().getString(R.string.transaction_cannot_be_compelete);
			} else if (resCode.equalsIgnoreCase("94")) {
				return Application.getContext().getString(R.string.duplicate_transaction);
			} else if (resCode.equalsIgnoreCase("95")) {
				return Application.getContext().getString(R.string.reconsil_error);
			} else if (resCode.equalsIgnoreCase("96")) {
				return Application.getContext().getString(R.string.system_malfunction);
			} else if (resCode.equalsIgnoreCase("191")) {
				return Application.getContext().getString(R.string.error_in_connect);
			} else if (resCode.equalsIgnoreCase("199")) {
				return Application.getContext().getString(R.string.error_in_connect);
			} else {
				// As in the first table, an unknown code returns an empty string.
				return "";
			}
		}
	}

	/**
	 * Method to get error message for TMS responses
	 */
	public static String getTmsErrorMessage(String code) {
		// Both locals are assigned in every branch that reaches the final getString, which meets
		// Java's definite-assignment rule; the else branch returns before either is read.
		Context context;
		int messageId;
		// These codes form a table separate from getResponseMessage, and the same string means
		// something else there. For example, "51" gives tms_error_process_code here but
		// res_e_mojodi_kafi_nist or no_suficent_found there, so each code must go to the method
		// that matches the reply it came from. code must be non-null.
		if (code.equalsIgnoreCase("00")) {
			context = Application.getContext();
			messageId = R.string.res_e_successful_action;

		} else if (code.equalsIgnoreCase("30")) {
			context = Application.getContext();
			messageId = R.string.tms_error_message_format;

		} else if (code.equalsIgnoreCase("50")) {
			context = Application.getContext();
			messageId = R.string.tms_error_internal;

		} else if (code.equalsIgnoreCase("51")) {
			context = Application.getContext();
			messageId = R.string.tms_error_process_code;

		} else if (code.equalsIgnoreCase("52")) {
			context = Application.getContext();
			messageId = R.string.tms_error_no_terminal_info;

		} else if (code.equalsIgnoreCase("53")) {
			context = Application.getContext();
			messageId = R.string.tms_error_no_requested_info;

		} else
			return "";

		// Unknown codes return "" before this line, so the context is fetched only for the six
		// recognised codes: 00, 30, 50, 51, 52 and 53.
		return context.getString(messageId);
	}

	/**
	 * Method to detect response code is of retry mode
	 */
	public static boolean isRetryCode(String code) {
		// The retry codes are 80, 84, 90, 91, 93 and 97. All but 97 are also pending codes in
		// isPendingCode, so a caller that checks both gets true from each for those five. code
		// must be non-null, and matching is on the exact two-character string.
		if (code.equalsIgnoreCase("80") || code.equalsIgnoreCase("84") || code.equalsIgnoreCase("90") || code.equalsIgnoreCase("91") || code.equalsIgnoreCase("97") || code.equalsIgnoreCase("93")) {
			return true;
		}

		return false;
	}

	/**
	 * Method to detect response code is of pending mode
	 */
	public static boolean isPendingCode(String code) {
		// The pending codes are 19, 80, 84, 90, 91, 92 and 93. 19 and 92 are pending but not
		// retry, and 97 is retry but not pending. Matching is on the exact string, so codes must
		// be passed as two characters, and a null code throws.
		if (code.equalsIgnoreCase("19") || code.equalsIgnoreCase("80") || code.equalsIgnoreCase("84") || code.equalsIgnoreCase("90") || code.equalsIgnoreCase("91") || code.equalsIgnoreCase("92") || code.equalsIgnoreCase("93")) {
			return true;
		}

		return false;
	}

}
