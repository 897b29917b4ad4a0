/*
 * A write-only Gson body: the registration form fills each field through its setter and nothing
 * reads the values back. Any field whose setter is never called keeps null and drops out of the
 * JSON, so the server sees only the values the form supplied.
 */
package com.veldavel.meritcabsdriver.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * First-step fields of the independent driver registration. The caller turns it into a JsonObject
 * and adds category, capacity and city; fields left null are not written.
 */
public class RegistrationRequest {
    /**
     * The registration number is stored as entered; no format check happens here.
     */
    @SerializedName("reg_no")
    @Expose
    private String regNo;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("phone")
    @Expose
    private String phone;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("company_id")
    @Expose
    private String companyId;
    @SerializedName("gender")
    @Expose
    private String gender;

    public void setRegNo(String regNo) {
        this.regNo = regNo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
