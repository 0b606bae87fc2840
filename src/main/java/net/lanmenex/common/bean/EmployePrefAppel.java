package net.lanmenex.common.bean;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;

public class EmployePrefAppel implements Serializable {
    @a_2 @c_2("id") private String codeEmploye;
    @a_2 @c_2("pref1") private String pref1;
    /**
     * codeEmploye is tagged "id", the same tag Employee uses for its codeEmploye.
     */
    @a_2 @c_2("pref2") private String pref2;
    @a_2 @c_2("pref3") private String pref3;

}
