/*
 * Carries one offer's data as a plain bean: display texts, an image and link, a numeric value, an
 * id, a type and status from Enums, and an ordered list of steps. It implements Serializable so a
 * whole offer can be written out through Java serialization. Every field type must stay
 * serializable for that to keep working; the nested enums and String arrays already are.
 */
package co.raldalin.app.datamodels;

import java.io.Serializable;

public class Offer implements Serializable {
    /**
     * These fields are public as well as having accessors, so callers may bypass the setters; no
     * setter checks or copies what it receives.
     */
    public String offerName, offerSubtext, offerDescription, offerDetailedDescription, offerExtraVal, offerImageUrl, offerLink;
    public float offerValue;
    public int offerId;
    /**
     * The type and status have no initial value, so they stay null until set and any switch on
     * them must handle that.
     */
    public Enums.offerTypes offerType;
    public Enums.offerStatuses offerStatus;
    /**
     * The array is kept by reference, so changes a caller makes through the array passed to
     * setOfferSteps, or through the one returned by getOfferSteps, show up in this offer.
     */
    public String[] offerSteps;

    public String getOfferDetailedDescription() {
        return offerDetailedDescription;
    }

    public void setOfferDetailedDescription(String offerDetailedDescription) {
        this.offerDetailedDescription = offerDetailedDescription;
    }

    public String[] getOfferSteps() {
        return offerSteps;
    }

    public void setOfferSteps(String[] offerSteps) {
        this.offerSteps = offerSteps;
    }

    public Enums.offerStatuses getOfferStatus() {
        return offerStatus;
    }

    public void setOfferStatus(Enums.offerStatuses offerStatus) {
        this.offerStatus = offerStatus;
    }

    public Enums.offerTypes getOfferType() {
        return offerType;
    }

    public void setOfferType(Enums.offerTypes offerType) {
        this.offerType = offerType;
    }

    public String getOfferName() {
        return offerName;
    }

    public void setOfferName(String offerName) {
        this.offerName = offerName;
    }

    public String getOfferSubtext() {
        return offerSubtext;
    }

    public void setOfferSubtext(String offerSubtext) {
        this.offerSubtext = offerSubtext;
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }

    public float getOfferValue() {
        return offerValue;
    }

    public void setOfferValue(float offerValue) {
        this.offerValue = offerValue;
    }

    public int getOfferId() {
        return offerId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public String getOfferImageUrl() {
        return offerImageUrl;
    }

    public void setOfferImageUrl(String offerImageUrl) {
        this.offerImageUrl = offerImageUrl;
    }

    public String getOfferExtraVal() {
        return offerExtraVal;
    }

    public void setOfferExtraVal(String offerExtraVal) {
        this.offerExtraVal = offerExtraVal;
    }

    public String getOfferLink() {
        return offerLink;
    }

    public void setOfferLink(String offerLink) {
        this.offerLink = offerLink;
    }

}
