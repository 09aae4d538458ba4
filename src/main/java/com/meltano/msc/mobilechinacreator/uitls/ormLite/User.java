package com.meltano.msc.mobilechinacreator.uitls.ormLite;

import com.j256.ormlite.field.DatabaseField;

/**
 * Key/value row. The database generates id on insert.
 */
public class User {

	@DatabaseField
	public String key;
	@DatabaseField
	public String value;
	@DatabaseField(generatedId = true)
	public int id;

}
