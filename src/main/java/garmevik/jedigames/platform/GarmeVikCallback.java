/*
 * Single-method callback that receives an int code and six strings.
 */
package garmevik.jedigames.platform;

public interface  GarmeVikCallback {
    void callback(int code,String s1,String s2,String s3,String s4,String s5,
                         String s6);
}
