package com.peltetor.android.sso.view;

// 로그인 화면의 대화상자 관리 (LoginActivity 가 만들기만 하고 아직 띄우는 대화상자는 없다)
public class LoginDialogMng {
}
