/*
 * Parses one cashback statement entry and classifies it into a StatementType from the numeric
 * "status" and "type" fields. The creation date comes from the nested order when there is one. The
 * "referenced" and order data are read before classification because the type 2 case depends on
 * them. Optional listing, image, name and coupon data are copied only when their keys exist.
 */
package br.dorsavan.dorsavan.API.models;

import br.dorsavan.dorsavan.utils.DateUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CashbackStatement {
    /**
     * Read from the "valueInCents" key.
     */
    public int valueIncents;
    public StatementType type;
    public Date createdAt;
    public Date validade;

    /**
     * Null when the entry has no order; classification uses orderReference to tell a gift apart
     * from an order credit.
     */
    public String orderUuid;
    public String orderReference;

    public String referName;
    public String referPicture;

    public int listingId;
    public String listing;
    public String listingImagePath;
    public String listingImageDomain;
    public String imagePath;
    public String imageDomain;
    public String name;
    public String cupom;

    public CashbackStatement(JSONObject jsonCashbackStatement) throws JSONException {
        valueIncents = jsonCashbackStatement.getInt("valueInCents");

        // When an order is present, its created_at is used and the top-level created_at is not
        // read.
        if (jsonCashbackStatement.has("order") && !jsonCashbackStatement.isNull("order")) {
            JSONObject order = jsonCashbackStatement.getJSONObject("order");
            orderUuid = order.getString("uuid");
            orderReference = order.getString("reference");
            createdAt = DateUtils.dateFromString(order.getString("created_at"));

        } else {
            createdAt = DateUtils.dateFromString(
                    jsonCashbackStatement.getString("created_at"));
        }

        if (jsonCashbackStatement.has("referenced")
        && !jsonCashbackStatement.isNull("referenced")) {
            JSONObject refered = jsonCashbackStatement.getJSONObject("referenced");
            referName = refered.getString("full_name");
            referPicture = refered.getString("picture");
            // An empty picture string becomes null.
            if (referPicture.length() == 0) referPicture = null;
        }

        if (jsonCashbackStatement.has("valid_until") &&
                !jsonCashbackStatement.isNull("valid_until")
                && jsonCashbackStatement.getString("valid_until").length() > 0) {
            validade = DateUtils.dateFromString(jsonCashbackStatement.getString("valid_until"));
        }

        int status = jsonCashbackStatement.getInt("status");
        int type_statement = jsonCashbackStatement.getInt("type");

        // Status 3 overrides every type code, so an expired entry is TYPE_EXPIRADO whatever its
        // type.
        if (status == 3) {
            type = StatementType.TYPE_EXPIRADO;
        } else if (type_statement == 7) {
            type = StatementType.TYPE_DOADO;
        } else if (type_statement == 6) {
            type = StatementType.TYPE_INVALIDADO;
        } else if (type_statement == 5) {
            type = StatementType.TYPE_RELAMPAGO;
        } else if (type_statement == 2) {
            if (referName != null) {
                type = StatementType.TYPE_REFER_FRIEND_CREDIT;
            } else if (orderReference == null) {
                type = StatementType.TYPE_GIFT;
            } else if (status == 1) {
                type = StatementType.TYPE_PENDENTE;
            } else {
                type = StatementType.TYPE_CREDIT;
            }
        } else if (type_statement == 3) {
            type = StatementType.TYPE_REFER;
        } else if (type_statement == 4) {
            type = StatementType.TYPE_REFER_FRIEND_PENDENTE;
        } else if (type_statement == 8) {
            // cupom stays null when the "coupon" key is absent.
            type = StatementType.TYPE_CUPOM;
            if (jsonCashbackStatement.has("coupon")) {
                cupom = jsonCashbackStatement.getString("coupon");
            }
        } else if (type_statement == 9) {
            type = StatementType.TYPE_GAME;
        } else if (type_statement == 10) {
            type = StatementType.TYPE_SEASON_EXPIRED;
        } else {
            type = StatementType.TYPE_DEBIT;
        }

        // When the key is absent, listingId stays 0 and the listing strings stay null.
        if (jsonCashbackStatement.has("listing")) {
            JSONObject listingObject = jsonCashbackStatement.getJSONObject("listing");
            listingId = listingObject.getInt("id");
            listing = listingObject.getString("title");
            listingImagePath = listingObject.getJSONObject("image").getString("path");
            listingImageDomain = listingObject.getJSONObject("image").getString("domain");
        }
        if (jsonCashbackStatement.has("image")) {
            imagePath = jsonCashbackStatement.getJSONObject("image").getString("path");
            imageDomain = jsonCashbackStatement.getJSONObject("image").getString("domain");
        }
        if (jsonCashbackStatement.has("name")) {
            name = jsonCashbackStatement.getString("name");
        }
    }

    /**
     * The kinds of statement entry; the constructor picks exactly one for each entry.
     */
    public enum StatementType {
        TYPE_CREDIT,
        TYPE_DEBIT,
        TYPE_PENDENTE,
        TYPE_REFER,
        TYPE_REFER_FRIEND_PENDENTE,
        TYPE_REFER_FRIEND_CREDIT,
        TYPE_RELAMPAGO,
        TYPE_EXPIRADO,
        TYPE_INVALIDADO,
        TYPE_GIFT,
        TYPE_DOADO,
        TYPE_CUPOM,
        TYPE_GAME,
        TYPE_SEASON_EXPIRED
    }
}
