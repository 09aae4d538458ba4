/*
 * Package-private interface that declares no methods.
 */
package com.meltano.msc.mobilechinacreator.ui.adapter;

interface OnGridViewItemClickListener {

}
