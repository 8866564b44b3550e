/*
 * Mutable holder of a public int, default 0, and a String array, default null.
 */
package jp.co.ixvano.doja.payment;

public class ResultData  {

    public int a=0;
    public String[] b=null;
}
