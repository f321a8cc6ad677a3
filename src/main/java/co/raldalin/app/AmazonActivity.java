/*
 * Overrides only the two hooks PaypalActivity reads, so the post carries type "amazon" and the
 * header gets its own title.
 */
package co.raldalin.app;

/**
 * Redeems wallet balance to Amazon: the PayPal screen with its own type and title.
 */
public class AmazonActivity extends PaypalActivity {

    @Override
    protected String getRedeemType() {
        return "amazon";
    }

    @Override
    protected String getScreenTitle() {
        return "Redeem to Amazon";
    }
}
