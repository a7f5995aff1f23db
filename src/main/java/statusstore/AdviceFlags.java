/*
 * Reads and writes the pending-work flags kept in the single status row, using the strings "1" and
 * "0" for true and false. Each getter queries StatusTable.findFirst afresh, so no value is cached,
 * and each setter writes one column of the row whose status_id is "1". That row must exist before
 * any getter runs, because findFirst returns null when nothing matches and the getters call
 * methods on its result.
 */
package statusstore;

import ir.co.meldavo.pos.model.Application;
import logging.AppLogger;

public class AdviceFlags {

    /**
     * Any stored value other than "1", in either letter case, reads as false, and that includes
     * "0".
     */
    public static boolean isNeedReversal() {
        if (StatusTable.findFirst(Application.getContext()).getReversal().equalsIgnoreCase("1")) {
            AppLogger.log(AdviceFlags.class, "is need reversal : true", "PersistanteManager");
            return true;
        } else {
            AppLogger.log(AdviceFlags.class, "is need reversal : false", "PersistanteManager");
            return false;
        }
    }

    public static boolean isNeedReversalPrint() {
        if (StatusTable.findFirst(Application.getContext()).getReversalPrint().equalsIgnoreCase("1")) {
            AppLogger.log(AdviceFlags.class, "is need reversal print : true", "PersistanteManager");
            return true;
        } else {
            AppLogger.log(AdviceFlags.class, "is need reversal print : false", "PersistanteManager");
            return false;
        }
    }

    public static boolean isNeedAdvice() {
        if (StatusTable.findFirst(Application.getContext()).getAdvice().equalsIgnoreCase("1")) {
            AppLogger.log(AdviceFlags.class, "is need advice : true", "PersistanteManager");
            return true;
        } else {
            AppLogger.log(AdviceFlags.class, "is need advice : false", "PersistanteManager");
            return false;
        }
    }

    public static boolean isNeedTransactionPrint() {
        if (StatusTable.findFirst(Application.getContext()).getTransactionPrint().equalsIgnoreCase("1")) {
            AppLogger.log(AdviceFlags.class, "is need transaction print : true", "PersistanteManager");
            return true;
        } else {
            AppLogger.log(AdviceFlags.class, "is need transaction print : false", "PersistanteManager");
            return false;
        }
    }

    /**
     * Unlike the other getters, this one logs nothing.
     */
    public static boolean isPrintShaparak()
    {
        if (StatusTable.findFirst(Application.getContext()).getPrintShaparak().equalsIgnoreCase("1")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The row count returned by StatusTable.updateReversal is ignored, and the log line is written
     * after the update.
     */
    public static void setNeedReversal(boolean isNeed) {
        if(isNeed)
            StatusTable.updateReversal(Application.getContext(),"1");
        else
            StatusTable.updateReversal(Application.getContext(),"0");
        AppLogger.log(AdviceFlags.class, "set need reversal : " + isNeed, "PersistanteManager");
    }

    public static void setNeedReversalPrint(boolean isNeed) {
        if(isNeed)
            StatusTable.updateReversalPrint(Application.getContext(),"1");
        else
            StatusTable.updateReversalPrint(Application.getContext(),"0");
        AppLogger.log(AdviceFlags.class, "set need reversal print " + isNeed, "PersistanteManager");
    }

    /**
     * The name the transaction classes call setNeedReversalPrint by.
     */
    public static void setReversalPrint(boolean isNeed) {
        setNeedReversalPrint(isNeed);
    }

    /**
     * Logs under an empty tag string instead of the class, unlike the reversal setters.
     */
    public static void setNeedAdvice(boolean isNeed) {
        if (isNeed)
            StatusTable.updateAdvice(Application.getContext(), "1");
        else
            StatusTable.updateAdvice(Application.getContext(), "0");
        AppLogger.log("", "set need advice : " + isNeed, "PersistanteManager");
    }

    public static void setNeedTransactionPrint(boolean isNeed) {
        if (isNeed)
            StatusTable.updateTransactionPrint(Application.getContext(), "1");
        else
            StatusTable.updateTransactionPrint(Application.getContext(), "0");
        AppLogger.log("", "set need transaction print : " + isNeed, "PersistanteManager");
    }

    /**
     * Stores the flag in the extra1 column and logs before writing, unlike the other setters.
     */
    public static void setPrintShaparak(boolean isNeed) {

        AppLogger.log(AdviceFlags.class, "setPrintShaparak= "+isNeed);
        if (isNeed)
            StatusTable.updateExtra1(Application.getContext(), "1");
        else
            StatusTable.updateExtra1(Application.getContext(), "0");
    }


}
