package com.galrivio.bip.components.el.objects;

import java.io.Serializable;
import java.sql.Blob;
import java.sql.Timestamp;

/**
 *	Object representing event value.
 */
public final class ApELValue implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The Blob may be tied to a database connection or transaction, so reading it after that ends
	 * may fail.
	 */
	private Blob value;
	private String dataType;
	private Timestamp valueTime;

	/**
	 * Tells the timestamp of the value.
	 *
	 * @return Timestamp of the value.
	 */
	public final Timestamp getValueTime() {
		return valueTime;
	}

	/**
	 * Permits to set the timestamp of the value.
	 *
	 * @param valueTime Timestamp of the value.
	 */
	public final void setValueTime(Timestamp valueTime) {
		this.valueTime = valueTime;
	}

	/**
	 * Provides access to the {@link Blob} instance containing actual value data.
	 *
	 * @return {@link Blob}
	 */
	public final Blob getValue() {
		return value;
	}

	/**
	 * Permits to set {@link Blob} instance containing actual value data.
	 *
	 * @param value {@link Blob} instance.
	 */
	public final void setValue(Blob value) {
		this.value = value;
	}

	/**
	 * Retrieves data type of value instance.
	 *
	 * @return Data type as {@link String}.
	 */
	public final String getDataType() {
		return dataType;
	}

	/**
	 * Permits to set data type of value instance.
	 *
	 * @param dataType Value instance data type as {@link String}.
	 */
	public final void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Prints the Blob reference, not its bytes, so logging never reads the value data.
	 */
	@Override
	public final String toString() {
		return "ApELValue{" +
				"value=" + value +
				", dataType='" + dataType + '\'' +
				", valueTime=" + valueTime +
				'}';
	}
}
