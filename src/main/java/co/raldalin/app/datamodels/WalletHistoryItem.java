/*
 * One wallet history entry; amount, date, id and offer name are all plain strings with no parsing
 * or checks, so the amount text is kept exactly as given.
 */
package co.raldalin.app.datamodels;

public class WalletHistoryItem {
    public String amount, date, id, offerName;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }
}
