/**
 * A mutable integer point or vector. add and copy return new objects, while set, copyFrom and
 * scaleBy change this one in place. length, angle and scaleBy pass the work to MonkeyBallCanvas
 * helpers.
 */
public final class Vec2 {
	public int x;
	public int y;

	public Vec2() {
	}

	public Vec2(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Neither this vector nor v is changed.
	 */
	public final Vec2 add(Vec2 v) {
		return new Vec2(x + v.x, y + v.y);
	}

	public final Vec2 copy() {
		return new Vec2(x, y);
	}

	public final void copyFrom(Vec2 v) {
		x = v.x;
		y = v.y;
	}

	public final boolean isSameAs(Vec2 v) {
		return x == v.x && y == v.y;
	}

	public final boolean isZero() {
		return x == 0 && y == 0;
	}

	/**
	 * The square root of lengthSquared, truncated to int.
	 */
	public final int length() {
		return (int) MonkeyBallCanvas.sqrtLong(MonkeyBallCanvas.lengthSquared(this));
	}

	public final int angle() {
		return MonkeyBallCanvas.angleDelta(0, 0, x, y);
	}

	public final void scaleBy(int scale) {
		x = MonkeyBallCanvas.multiplyFixed(x, scale);
		y = MonkeyBallCanvas.multiplyFixed(y, scale);
	}
}
