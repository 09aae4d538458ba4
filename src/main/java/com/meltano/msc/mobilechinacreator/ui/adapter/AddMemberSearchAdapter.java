/*
 * Declares an empty adapter class with no fields or methods.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

public class AddMemberSearchAdapter {

}
