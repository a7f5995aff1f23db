package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind PnContentProvider: the transaction log, the split accounts (tashims) and
 * the status row. Column names are the ones that TransactionContract, TashimContract and
 * StatusColumns list and that the value builders and cursor readers use. timestamp and amount are
 * numbers, so the range filters and SUM(amount) of the reports compare and add them as numbers;
 * every other column keeps the text it is given.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "pos.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    private final Context appContext;

    private static final String SQL_CREATE_TRANSACTIONS = "CREATE TABLE IF NOT EXISTS transactions ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "process_code TEXT, "
            + "trans_id TEXT, "
            + "timestamp INTEGER, "
            + "date TEXT, "
            + "time TEXT, "
            + "mp TEXT, "
            + "response_code TEXT, "
            + "rrn TEXT, "
            + "stan TEXT, "
            + "amount INTEGER, "
            + "switch TEXT, "
            + "bill_id TEXT, "
            + "payment_id TEXT, "
            + "charge_serial TEXT, "
            + "rev_set TEXT, "
            + "rs_status TEXT, "
            + "tran_type TEXT, "
            + "operator_type TEXT, "
            + "extra1 TEXT, "
            + "extra2 TEXT, "
            + "extra3 TEXT, "
            + "extra4 TEXT, "
            + "extra5 TEXT, "
            + "extra6 TEXT, "
            + "credit_amount TEXT, "
            + "kala_barg_code TEXT, "
            + "selected_account TEXT )";

    private static final String SQL_CREATE_TASHIMS = "CREATE TABLE IF NOT EXISTS tashims ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "idx TEXT, "
            + "sheba TEXT, "
            + "bankname TEXT, "
            + "account_holder_name TEXT, "
            + "caption TEXT, "
            + "percent TEXT, "
            + "extra1 TEXT, "
            + "extra2 TEXT, "
            + "extra3 TEXT )";

    private static final String SQL_CREATE_STATUS = "CREATE TABLE IF NOT EXISTS status ( "
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "status_id TEXT, "
            + "reversal TEXT, "
            + "reversal_print TEXT, "
            + "advice TEXT, "
            + "transaction_print TEXT, "
            + "reversal_sokht TEXT, "
            + "reversal_print_sokht TEXT, "
            + "advice_sokht TEXT, "
            + "transaction_print_sokht TEXT, "
            + "extra1 TEXT, "
            + "extra2 TEXT, "
            + "extra3 TEXT )";

    private DatabaseHelper(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application context; a new application (a new process, or a new test) gets
     * its own.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) appContext = context;
        if (instance == null || instance.appContext != appContext) {
            instance = new DatabaseHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TRANSACTIONS);
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_transactions_timestamp ON transactions (timestamp)");
        db.execSQL(SQL_CREATE_TASHIMS);
        db.execSQL(SQL_CREATE_STATUS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the first schema; there is nothing older to carry over.
        onCreate(db);
    }
}
