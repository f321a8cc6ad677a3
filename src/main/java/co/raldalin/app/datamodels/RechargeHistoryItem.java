/*
 * One recharge history entry: a numeric amount, plus date, id, mobile number and status kept as
 * strings with no parsing or checks.
 */
package co.raldalin.app.datamodels;

public class RechargeHistoryItem {
    /**
     * The amount is a float here, unlike WalletHistoryItem, whose amount is a String.
     */
    public float amount;
    public String date, id, mobile, status;

    public float getAmount() {
        return amount;
    }

    public void setAmount(float amount) {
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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
