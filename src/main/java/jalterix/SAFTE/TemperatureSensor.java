/*
 * Device creates it for SAFTE type 3; the range check is inclusive, so a value equal to low or
 * high counts as within range.
 */
package jalterix.SAFTE;

public class TemperatureSensor extends SAFTEDevice {
    public boolean isWithinSafeRange() {
        return low <= value && value <= high;
    }
}
