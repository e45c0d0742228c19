/*
 * Stand-in for the app's REST gateway (which cannot be had here): the domain and framework
 * commands beside complete and the identity and session ones. Each changes what its name says on
 * the stored objects and answers with the output its client code reads back.
 */
package com.melvonix.tpg.gateway;

import com.melvonix.tpg.gateway.Gateway.ApiException;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class Commands {
    private final Store store;

    Commands(Store store) {
        this.store = store;
    }

    /** POST c/id/name on receiver for the user: the output (or null); what it changed goes in changed. */
    Object run(String c, JSONObject receiver, String name, JSONObject cmd, String user, List<JSONObject> changed) throws ApiException {
        String now = Store.now();
        switch (c + "/" + name) {
            case "tpg_dispatch_orders/assign": {
                JSONObject driver = found("tpg_driver_profiles", cmd.opt("driver"));
                JSONObject vehicle = found("vehicles", cmd.opt("vehicle"));
                Date jobDate = Store.parseIso(cmd.optString("jobDate"));
                if (jobDate == null) throw new ApiException(422, "Invalid Job Date", "jobDate must be an ISO 8601 date.");
                if ("COMPLETED".equals(receiver.optString("dispatchStatus"))) throw new ApiException(422, "Job Completed", "This job has already been completed.");
                receiver.put("driver", Store.ref(driver.getString("id"))).put("vehicle", Store.ref(vehicle.getString("id")))
                    .put("PICKUP".equals(receiver.optString("dispatchType")) ? "pickupAt" : "dropoffAt", Store.iso(jobDate)).put("dispatchStatus", "ASSIGNED");
                break;
            }
            case "tpg_bookings/cancel":
                status(receiver, "bookingStatus", "CONFIRMED", "CANCELLED");
                receiver.put("cancelledAt", now).put("cancellationReason", cmd.opt("reason"));
                List<JSONObject> profiles = store.follow(store.get(user).opt("profiles"));
                if (!profiles.isEmpty()) receiver.put("cancelledBy", Store.ref(profiles.get(0).getString("id")));
                break;
            case "tpg_quotations/accept":
                status(receiver, "quotationStatus", "NEW", "ACCEPTED");
                break;
            case "tpg_quotations/cancel":
                status(receiver, "quotationStatus", receiver.optString("quotationStatus").equals("ACCEPTED") ? "ACCEPTED" : "NEW", "CANCELLED");
                break;
            case "tpg_quotations/unlock":
                receiver.put("lockUntil", JSONObject.NULL);
                break;
            case "tpg_quotation_requests/broadcast":
                if (!"PENDING".equals(receiver.optString("quotationRequestStatus"))) throw invalidStatus(receiver, "quotationRequestStatus");
                note(c, receiver, name, user, null);
                receiver.put("broadcastAt", now);
                break;
            case "tpg_quotation_requests/cancel":
                status(receiver, "quotationRequestStatus", "PENDING", "CANCELLED");
                break;
            case "tpg_quotation_requests/toggle_transporter_bookmark":
                return toggleBookmark(receiver, found("tpg_transporter_profiles", cmd.opt("transporterProfile")), changed);
            case "tpg_quotation_requests/mark_all_read":
                return markRead(store.follow(receiver.opt("quotationBroadcasts")), cmd.optString("activityType", null), changed);
            case "tpg_orders/apply_promotion":
                applyPromotion(receiver, found("tpg_promotions", cmd.opt("promotion")));
                return priceOutput(receiver);
            case "tpg_orders/checkout_and_lock":
                status(receiver, "status", "PENDING", "AWAITING_PAYMENT");
                for (JSONObject promotion : store.follow(receiver.opt("promotion"))) applyPromotion(receiver, promotion);
                if (receiver.isNull("totalPriceCents")) receiver.put("totalPriceCents", lineItemsTotal(receiver));
                for (JSONObject item : lineItems(receiver)) {
                    for (JSONObject quotation : store.follow(item.opt("merchantable"))) {
                        quotation.put("lockUntil", Store.iso(new Date(new Date().getTime() + 15 * 60_000L))).put("modifiedAt", now);
                        changed.add(quotation);
                    }
                }
                return priceOutput(receiver);
            case "tpg_driver_profiles/clear_incomplete_orders": {
                int count = 0;
                for (JSONObject order : store.all("tpg_dispatch_orders")) {
                    if (receiver.getString("id").equalsIgnoreCase(String.valueOf(Filter.value(store, order, "driver")))
                        && !"COMPLETED".equals(order.optString("dispatchStatus"))) {
                        order.put("driver", JSONObject.NULL).put("vehicle", JSONObject.NULL).put("modifiedAt", now);
                        changed.add(order);
                        count++;
                    }
                }
                return count;
            }
            case "tpg_comments/send":
                if (!receiver.isNull("publishAt")) throw new ApiException(422, "Already Sent", "This comment has already been sent.");
                receiver.put("publishAt", now);
                for (JSONObject parent : store.follow(receiver.opt("inReplyTo"))) {
                    addRef(parent, "replies", receiver);
                    parent.put("repliesCount", parent.getJSONArray("replies").length()).put("repliesPublishedCount", parent.optInt("repliesPublishedCount") + 1)
                        .put("repliesLatestPublishedBody", receiver.opt("body")).put("repliesLatestPublishedTimestamp", now).put("modifiedAt", now);
                    changed.add(parent);
                }
                break;
            case "tpg_comments/mark_broadcasts_read": {
                List<JSONObject> broadcasts = new java.util.ArrayList<>();
                for (JSONObject b : store.all("tpg_quotation_request_broadcasts")) {
                    if (receiver.getString("id").equalsIgnoreCase(String.valueOf(Filter.value(store, b, "subject")))) broadcasts.add(b);
                }
                return markRead(broadcasts, null, changed);
            }
            case "groups/add_member":
            case "groups/remove_member": {
                JSONObject party = found("users", cmd.opt("party"));
                boolean add = name.equals("add_member");
                member(receiver, "parties", party, add);
                member(party, "groups", receiver, add);
                changed.add(party);
                break;
            }
            case "installations/subscribe_to_channel":
            case "installations/unsubscribe_from_channel": {
                JSONObject channel = found("push_channels", cmd.opt("channel"));
                boolean add = name.equals("subscribe_to_channel");
                if (member(receiver, "pushChannels", channel, add)) channel.put("installationCount", Math.max(0, channel.optInt("installationCount") + (add ? 1 : -1)));
                receiver.put("pushChannelsCount", receiver.getJSONArray("pushChannels").length());
                changed.add(channel);
                break;
            }
            case "installations/remove_all_subscriptions":
                for (JSONObject channel : store.follow(receiver.opt("pushChannels"))) {
                    channel.put("installationCount", Math.max(0, channel.optInt("installationCount") - 1)).put("modifiedAt", now);
                    changed.add(channel);
                }
                receiver.put("pushChannels", new JSONArray()).put("pushChannelsCount", 0);
                break;
            case "push_channels/publish_message": {
                JSONArray to = new JSONArray();
                for (JSONObject installation : store.all("installations")) {
                    for (JSONObject channel : store.follow(installation.opt("pushChannels"))) {
                        if (channel == receiver) to.put(installation.getString("id"));
                    }
                }
                note(c, receiver, name, user, new JSONObject().put("message", cmd.optString("message")).put("installations", to));
                return to.length();
            }
            case "users/perform": {
                JSONObject profile = found("profiles", cmd.opt("profile"));
                member(receiver, "profiles", profile, true);
                profile.put("user", Store.ref(receiver.getString("id"))).put("modifiedAt", now);
                changed.add(profile);
                break;
            }
            case "categorizables/set_categories": {
                JSONArray ids = cmd.optJSONArray("categories");
                JSONArray refs = new JSONArray();
                JSONArray set = new JSONArray();
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject category = found("cat_categories", ids.opt(i));
                    refs.put(Store.ref(category.getString("id")));
                    set.put(Store.key(category.getString("id")));
                }
                receiver.put("categories", refs).put("categoryCount", refs.length()).put("categorySet", set);
                break;
            }
            default:
                throw new ApiException(404, "Unknown Command", "There is no command " + name + " on " + c + ".");
        }
        receiver.put("modifiedAt", now);
        return null;
    }

    /** POST c/name: the output. */
    Object runStatic(String c, String name, JSONObject cmd) throws ApiException {
        if (c.equals("wlt_wallets") && (name.equals("calculate_total_earned") || name.equals("calculate_total_withdrawn"))) {
            JSONObject wallet = found("wlt_wallets", cmd.opt("wallet"));
            Date start = Store.parseIso(cmd.optString("startDate")), end = Store.parseIso(cmd.optString("endDate"));
            boolean earned = name.equals("calculate_total_earned");
            int total = 0;
            for (JSONObject t : store.follow(wallet.opt("transactions"))) {
                Date at = Store.parseIso(t.optString("createdAt"));
                boolean counts = earned ? t.optInt("factor") == 1 : t.optString("_path").equals("tpg_cashout_requests") && t.optInt("factor") == -1;
                if (counts && t.optBoolean("isCompleted") && (start == null || !at.before(start)) && (end == null || !at.after(end))) total += t.optInt("amountInCents");
            }
            return total;
        }
        throw new ApiException(404, "Unknown Command", "There is no command " + name + " on " + c + ".");
    }

    /** Records what a push or message would deliver, as Gateway.notifications() lists it. */
    private void note(String c, JSONObject receiver, String name, String user, JSONObject extra) {
        JSONObject note = extra == null ? new JSONObject() : extra;
        store.notifications.add(note.put("id", UUID.randomUUID().toString()).put("command", name)
            .put("receiver", c + "/" + receiver.getString("id")).put("user", user).put("createdAt", Store.now()));
        Gateway.log(name + " on " + c + "/" + receiver.getString("id"));
    }

    /** The object at path that a command names by its id (a string or a reference). */
    private JSONObject found(String path, Object value) throws ApiException {
        String id = value instanceof JSONObject ? ((JSONObject) value).optString("id") : String.valueOf(value);
        JSONObject obj = store.get(path, id);
        if (obj == null) throw new ApiException(422, "Not Found", path + "/" + id + " was not found.");
        return obj;
    }

    private static void status(JSONObject obj, String key, String from, String to) throws ApiException {
        if (!from.equals(obj.optString(key))) throw invalidStatus(obj, key);
        obj.put(key, to);
    }

    private static ApiException invalidStatus(JSONObject obj, String key) {
        return new ApiException(422, "Invalid Status", "Not possible while " + key + " is " + obj.optString(key) + ".");
    }

    static void addRef(JSONObject obj, String key, JSONObject target) {
        member(obj, key, target, true);
    }

    /** Adds or removes target in obj's reference list key; whether the list changed. */
    private static boolean member(JSONObject obj, String key, JSONObject target, boolean add) {
        JSONArray list = obj.optJSONArray(key) == null ? new JSONArray() : obj.getJSONArray(key);
        obj.put(key, list);
        for (int i = 0; i < list.length(); i++) {
            JSONObject ref = list.optJSONObject(i);
            if (ref != null && ref.optString("id").equalsIgnoreCase(target.getString("id"))) {
                if (add) return false;
                list.remove(i);
                return true;
            }
        }
        if (add) list.put(Store.ref(target.getString("id")));
        return add;
    }

    private Object toggleBookmark(JSONObject request, JSONObject transporter, List<JSONObject> changed) {
        for (JSONObject bookmark : store.follow(request.opt("transporterBookmarks"))) {
            if (transporter.getString("id").equalsIgnoreCase(String.valueOf(Filter.value(store, bookmark, "transporterProfile")))) {
                member(request, "transporterBookmarks", bookmark, false);
                store.objects.remove(Store.key(bookmark.getString("id")));
                request.put("transporterBookmarksCount", request.getJSONArray("transporterBookmarks").length()).put("modifiedAt", Store.now());
                return false;
            }
        }
        JSONObject bookmark = store.put("tpg_quotation_request_transporter_bookmarks", new JSONObject().put("id", UUID.randomUUID().toString())
            .put("type", "tpg_quotation_request_transporter_bookmark").put("quotationRequest", Store.ref(request.getString("id")))
            .put("transporterProfile", Store.ref(transporter.getString("id"))).put("ownerUuid", request.optString("ownerUuid")));
        addRef(request, "transporterBookmarks", bookmark);
        request.put("transporterBookmarksCount", request.getJSONArray("transporterBookmarks").length()).put("modifiedAt", Store.now());
        changed.add(bookmark);
        return true;
    }

    /** Marks the unread broadcasts (of activityType, when given) and their messages read; how many. */
    private int markRead(List<JSONObject> broadcasts, String activityType, List<JSONObject> changed) {
        int count = 0;
        String now = Store.now();
        for (JSONObject b : broadcasts) {
            if ((activityType != null && !activityType.equals(b.optString("activityType"))) || !b.isNull("messagesLatestReadAt")) continue;
            b.put("messagesLatestReadAt", now).put("modifiedAt", now);
            for (JSONObject message : store.follow(b.opt("messages"))) {
                if (message.isNull("lastReadAt")) message.put("lastReadAt", now).put("modifiedAt", now);
                changed.add(message);
            }
            changed.add(b);
            count++;
        }
        return count;
    }

    private List<JSONObject> lineItems(JSONObject order) {
        List<JSONObject> items = new java.util.ArrayList<>();
        for (JSONObject item : store.all("merch_line_items")) {
            if (order.getString("id").equalsIgnoreCase(String.valueOf(Filter.value(store, item, "order")))) items.add(item);
        }
        return items;
    }

    private int lineItemsTotal(JSONObject order) {
        List<JSONObject> items = lineItems(order);
        if (items.isEmpty()) return order.optInt("lineItemsOrderTotalInCents");
        int total = 0;
        for (JSONObject item : items) total += item.optInt("totalPriceInCents", item.optInt("unitPriceInCents") * item.optInt("quantity", 1));
        return total;
    }

    /** The promotion's discount on the order's line items, when it is valid now and the order reaches its minimum. */
    private void applyPromotion(JSONObject order, JSONObject promotion) throws ApiException {
        Date now = new Date(), from = Store.parseIso(promotion.optString("validFrom")), until = Store.parseIso(promotion.optString("validUntil"));
        int base = lineItemsTotal(order);
        if ((from != null && now.before(from)) || (until != null && now.after(until)) || base < promotion.optInt("minimumOrderCents")) {
            throw new ApiException(422, "Promotion Not Applicable", "The promotion " + promotion.optString("promoCode") + " does not apply to this order.");
        }
        int discount = "PERCENTAGE".equals(promotion.optString("promoType")) ? base * promotion.optInt("discountPercentage") / 100 : promotion.optInt("discountValueCents");
        if (promotion.optInt("maximumDiscountValueCents") > 0) discount = Math.min(discount, promotion.optInt("maximumDiscountValueCents"));
        discount = Math.min(discount, base);
        order.put("lineItemsOrderTotalInCents", base).put("totalPriceCents", base - discount).put("discountedValueCents", discount)
            .put("discountScope", promotion.optString("promoScope", "ORDER")).put("promoCode", promotion.opt("promoCode"))
            .put("promotion", Store.ref(promotion.getString("id")));
    }

    private static JSONObject priceOutput(JSONObject order) {
        return new JSONObject().put("total_price_cents", order.opt("totalPriceCents")).put("discount_scope", order.opt("discountScope"))
            .put("promo_code", order.opt("promoCode")).put("discounted_value_cents", order.opt("discountedValueCents"));
    }
}
