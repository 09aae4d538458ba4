package com.meltano.msc.mobilechinacreator.uitls;

import androidx.core.content.FileProvider;

/**
 * 自定义FileProvider
 */
public class CusFileProvider extends FileProvider {
}
