package kr.ac.lorvovo.alim;

/**
 * The app's settings: preference, form and push-data keys, paths under APP_REAL_DOMAIN, and the SSO
 * client. The two server addresses can be overridden by the system properties alim.domain and
 * alim.sso.
 */
public enum APP_CONFIG {
    APP_REAL_DOMAIN(System.getProperty("alim.domain", "https://alim.lorvovo.ac.kr")),
    SSO_SERVER(System.getProperty("alim.sso", "https://sso.lorvovo.ac.kr")),
    SSO_CLIENT_ID("lorvovo_alim"),
    SSO_CLIENT_SECRET("lorvovo_alim_secret"),

    // 기기 정보 (설정 키, 폼 필드)
    DEVICE_TOKEN("device_token"),
    DEVICE_ID("device_id"),
    PUSH_YN("push_yn"),
    PUSH_POPUP_YN("push_popup_yn"),
    OS("os"),
    VERSION("version"),
    APP_ID("app_id"),

    // 푸시 데이터 키
    FCM_SENDER_ID("sender_id"),
    FCM_MESSAGE_ID("message_id"),
    FCM_TITLE("title"),
    FCM_BODY("body"),
    FCM_INFO("fcm_info"),

    // 웹 경로
    PUSH_REGIST("/push/regist.do"),
    PUSH_READ("/push/read.do"),
    FCM_LINK("/alim/view.do?sender_id="),
    SSOLOGIN("/sso/ssoLogin.do"),
    SETTING("/setting/setting.do"),
    LIST(APP_REAL_DOMAIN.getValue() + "/alim/list.do"),
    LOGIN("/user/login.do"),
    BLANK("/blank.do"),
    NEW_WINDOW("new_window");

    private final String value;

    APP_CONFIG(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
