package com.ralvero.robotmon;

/**
 * String ids used by the notification, the toast and the exit dialog. notificationTextFormat takes
 * one argument, the short page path such as /foo/index.html. exitMessage takes the app name.
 * appName is also the notification channel name and description. A value that matches no resource
 * makes getString throw Resources.NotFoundException. The fields are not final, so they are read at
 * run time and cannot serve as switch case labels.
 */
public abstract class StringRes {
    public static int string7F110041 = 2131820609;
    public static int string7F11014D = 2131820877;
    public static int string7F110062 = 2131820642;
    public static int string7F110063 = 2131820643;
    public static int string7F110064 = 2131820644;
    public static int string7F110068 = 2131820648;
    public static int string7F110069 = 2131820649;
    public static int string7F11006A = 2131820650;
    public static int string7F11006B = 2131820651;
    public static int string7F11006C = 2131820652;
    public static int string7F11006D = 2131820653;
    public static int string7F11006E = 2131820654;
    public static int exitMessage = 2131820655;
    public static int string7F110070 = 2131820656;
    public static int string7F110071 = 2131820657;
    public static int string7F110072 = 2131820658;
    public static int string7F110074 = 2131820660;
    public static int string7F110075 = 2131820661;
    public static int string7F110076 = 2131820662;
    public static int string7F110077 = 2131820663;
    public static int string7F110078 = 2131820664;
    public static int string7F11008C = 2131820684;
    public static int notificationTextFormat = 2131820685;
    public static int string7F11008E = 2131820686;
    public static int string7F11008F = 2131820687;
    public static int string7F110091 = 2131820689;
    public static int string7F11009C = 2131820700;
    public static int string7F11001B = 2131820571;
    public static int loadSuccessMessage = 2131820702;
    public static int appName = 2131820576;
    public static int string7F110107 = 2131820807;
    public static int string7F110021 = 2131820577;
    public static int string7F110109 = 2131820809;
    public static int string7F110023 = 2131820579;
    public static int string7F11010A = 2131820810;
    public static int string7F110024 = 2131820580;
    public static int string7F11010E = 2131820814;
    public static int string7F110025 = 2131820581;
    public static int string7F11010F = 2131820815;
    public static int string7F110026 = 2131820582;
    public static int string7F110118 = 2131820824;
    public static int string7F110027 = 2131820583;
    public static int string7F11011B = 2131820827;
    public static int string7F110028 = 2131820584;
    public static int string7F110121 = 2131820833;
    public static int string7F110029 = 2131820585;
    public static int string7F110126 = 2131820838;
    public static int string7F11002A = 2131820586;
    public static int string7F110127 = 2131820839;
    public static int string7F11002B = 2131820587;
    public static int string7F11012C = 2131820844;
    public static int string7F11002C = 2131820588;
    public static int string7F11012D = 2131820845;
    public static int string7F11002D = 2131820589;
    public static int string7F11012E = 2131820846;
    public static int string7F11002E = 2131820590;
    public static int string7F110131 = 2131820849;
    public static int string7F11002F = 2131820591;
    public static int string7F110132 = 2131820850;
    public static int cancelButton = 2131820598;
    public static int string7F110134 = 2131820852;
    public static int string7F110037 = 2131820599;
    public static int string7F110135 = 2131820853;
    public static int string7F110038 = 2131820600;
    public static int string7F110138 = 2131820856;
    public static int string7F110039 = 2131820601;
    public static int string7F110139 = 2131820857;
    public static int string7F11003A = 2131820602;
    public static int string7F11013A = 2131820858;
    public static int string7F11003B = 2131820603;
    public static int string7F11013C = 2131820860;
    public static int string7F11003D = 2131820605;
    public static int string7F11013E = 2131820862;
    public static int openButton = 2131820606;
    public static int string7F110141 = 2131820865;
    public static int exitButton = 2131820607;
    public static int string7F110149 = 2131820873;
    public static int string7F110040 = 2131820608;
    public static int string7F11014A = 2131820874;
}
