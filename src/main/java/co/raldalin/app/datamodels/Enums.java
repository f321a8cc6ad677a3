/*
 * Groups the fixed value sets for offer type and progress, quiz answer letters and daily credit
 * states as nested enums.
 */
package co.raldalin.app.datamodels;

public class Enums {
    public enum offerTypes {
        INSTALL, CLICK, SHARE, REGISTER, RETAIN
    }

    public enum offerStatuses {
        FRESH, PROCESSING, COMPLETED, INVALID
    }

    public enum quizAnswers {
        A, B, C, D
    }

    public enum dailyCreditTypes {
        TAKEN, RUNNING, NOT_TAKEN
    }
}
