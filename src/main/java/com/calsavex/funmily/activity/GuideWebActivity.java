/*
 * A final activity with no members, so all its behaviour is inherited from BaseActivity.
 */
package com.calsavex.funmily.activity;

import com.calsavex.funmily.abs.BaseActivity;

public final class GuideWebActivity extends BaseActivity{
}
