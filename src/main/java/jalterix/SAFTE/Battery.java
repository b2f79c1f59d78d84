/*
 * Device creates it for SAFTE device type 11; it adds no members.
 */
package jalterix.SAFTE;

public class Battery extends SAFTEDevice {
}
