/*
 * Checked exception with no message or cause; only its type carries information.
 */
package jp.co.ixvano.doja.payment;

public final class PaymentException extends Exception {

    public PaymentException() {
    }
}
