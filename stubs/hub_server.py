#!/usr/bin/env python3
# A small stand-in for the company hub server, used by the start command and the tests.
# Python 3 standard library only. Every call works on in-memory state seeded from seed.json at
# start; what a call changes is what later calls read. Usage: hub_server.py --port 0 [--seed PATH]
# prints "PORT <n>" once listening on 127.0.0.1. POST any path with a JSON body {action, token, ...}
# -> {"success", "message", "data"}; GET /doc/<id> serves a document, GET /apk a few bytes.
import argparse, base64, binascii, json, os, secrets, threading, time, urllib.parse
from types import SimpleNamespace
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TS = "%Y-%m-%d %H:%M:%S"
DAYS = ["Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"]
EXPIRED = "Session expired. Please sign in again."
OPEN_ACTIONS = {"login", "verify_otp", "forgot_password", "reset_password"}
APK_BYTES = b"PK\x03\x04hub-stand-in-apk\n"
LOCK = threading.RLock()
S = {}                      # seeded state: users, projects, entries, tickets, ...
SESSIONS, PENDING, RESETS, READS = {}, {}, {}, {}   # token->uid, pending->(uid,code), email->code, (uid,tid)->msg id
ACTIONS = {}

class Fail(Exception):
    def __init__(self, message, data=None):
        super().__init__(message)
        self.message, self.data = message, data or {}

def need(ok, message, data=None):
    if not ok:
        raise Fail(message, data)

def action(*names):
    def wrap(fn):
        for n in names:
            ACTIONS[n] = fn
        return fn
    return wrap

# ---- small helpers -------------------------------------------------------------------------
def num(x, kind=int):
    try:
        return kind(float(x or 0))
    except (TypeError, ValueError):
        return kind(0)

def fnum(x): return num(x, float)

def parse(s, *formats):
    for p in formats:
        try:
            return datetime.strptime(str(s or "").strip().replace("T", " ")[:19], p)
        except ValueError:
            pass
    return None

def parse_dt(s): return parse(s, TS, "%Y-%m-%d %H:%M", "%Y-%m-%d")

def parse_day(s):
    d = parse(s, "%Y-%m-%d")
    return d.date() if d else None

def parse_hm(s):
    t = parse(s, "%H:%M", "%H:%M:%S")
    return t.time() if t else None

def flag(x): return x is True or str(x).strip().lower() in ("1", "true", "yes", "on")
def txt(f, key): return "" if f.get(key) is None else str(f.get(key)).strip()
def now(): return datetime.now().replace(microsecond=0)
def stamp(): return now().strftime(TS)
def new_id(coll): return max([x["id"] for x in S[coll]] + [0]) + 1
def find(coll, id_): return next((x for x in S[coll] if x["id"] == num(id_)), None)
def name_of(coll, id_): return (find(coll, id_) or {"name": ""})["name"]
def named(coll): return [{"id": x["id"], "name": x["name"]} for x in S[coll]]
def user(uid): return find("users", uid)

def by_email(email):
    email = str(email or "").strip().lower()
    return next((u for u in S["users"] if u.get("email", "").lower() == email and email), None)

def is_manager(u): return u.get("role") in ("manager", "admin") or bool(u.get("is_super_admin"))
def is_staff(u): return bool(u.get("ticket_staff") or u.get("is_super_admin"))
def can_review(u): return bool(u.get("reviews_time_off") or u.get("is_super_admin"))
def people(exclude=0): return [u for u in S["users"] if not u.get("kiosk") and u["id"] != exclude]

def user_json(u):
    return {"id": u["id"], "name": u["name"], "email": u.get("email", ""), "role": u.get("role", ""),
            "is_super_admin": bool(u.get("is_super_admin"))}

def company_json(): return {"name": S["company"]["name"], "logo_url": S["company"].get("logo_url", "")}

def alert(uid, title, body, screen, kind, target_id):
    S["alerts"].append({"id": new_id("alerts"), "user_id": uid, "title": title, "body": body[:200],
                        "screen": screen, "kind": kind, "target_id": target_id, "acked": False})

def server_fields(ctx):
    st, base = S["settings"], "http://" + ctx.host
    local = flag(st.get("local_testing"))
    return {"latest_version_code": num(st.get("latest_version_code")),
            "latest_version_name": str(st.get("latest_version_name", "")),
            "apk_url": st.get("apk_url") or base + "/apk",
            "live_name": st.get("live_name", "Live"), "live_url": st.get("live_url") or base,
            "local_name": st.get("local_name", "Local"), "local_url": st.get("local_url") or base,
            "local_testing": local, "selected_server": st.get("selected_server") or ("local" if local else "live"),
            "is_super_admin": bool(ctx.user and ctx.user.get("is_super_admin"))}

# ---- sign-in ---------------------------------------------------------------------------------
def six_digits(): return "%06d" % secrets.randbelow(1000000)

def signed_in(ctx, u):
    token = secrets.token_hex(16)
    SESSIONS[token] = u["id"]
    ctx.user = u
    return {"token": token, "kiosk": bool(u.get("kiosk")), "user": user_json(u), "company": company_json()}

@action("login")
def login(ctx, f):
    email, password = txt(f, "email"), str(f.get("password") or "")
    need(email and password, "Enter your email and password.")
    u = by_email(email)
    need(u and u.get("password") == password, "Wrong email or password.")
    if u.get("otp"):
        pending, code = secrets.token_hex(12), six_digits()
        PENDING[pending] = (u["id"], code)
        return "Enter the 6-digit code we emailed you.", {"needs_otp": True, "pending_token": pending, "debug_otp": code}
    return "Signed in.", signed_in(ctx, u)

@action("verify_otp")
def verify_otp(ctx, f):
    got = PENDING.get(txt(f, "pending_token"))
    need(got, "Your sign-in expired. Please sign in again.")
    need(txt(f, "code") == got[1], "Invalid code.")
    del PENDING[txt(f, "pending_token")]
    return "Signed in.", signed_in(ctx, user(got[0]))

@action("forgot_password")
def forgot_password(ctx, f):
    need(txt(f, "email"), "Enter your email.")
    u, data = by_email(txt(f, "email")), {}
    if u:   # an unknown address gets the same answer, without a code
        RESETS[u["email"].lower()] = data["debug_otp"] = six_digits()
    return "Check your email for a 6-digit code.", data

@action("reset_password")
def reset_password(ctx, f):
    email = txt(f, "email").lower()
    u = by_email(email)
    need(u and RESETS.get(email) and txt(f, "code") == RESETS[email], "Invalid code.")
    new, confirm = str(f.get("new_password") or ""), str(f.get("confirm_password") or "")
    need(new == confirm, "Passwords do not match.")
    need(len(new) >= 6, "Password must be at least 6 characters.")
    u["password"] = new
    del RESETS[email]
    return "Password updated. Sign in.", {}

@action("logout")
def logout(ctx, f):
    SESSIONS.pop(txt(f, "token"), None)
    ctx.user = None
    return "Signed out.", {}

@action("server_settings_save")
def server_settings_save(ctx, f):
    need(ctx.user.get("is_super_admin"), "Not allowed.")
    st = S["settings"]
    for k in ("api_url", "live_name", "live_url", "local_name", "local_url", "selected_server"):
        if k in f:
            st[k] = txt(f, k)
    if "local_testing" in f:
        st["local_testing"] = flag(f.get("local_testing"))
        if "selected_server" not in f:
            st["selected_server"] = "local" if st["local_testing"] else "live"
    return "Server settings saved.", {}

# ---- clock -----------------------------------------------------------------------------------
def minutes(e):
    start, end = parse_dt(e["start_at"]), parse_dt(e["end_at"]) if e["end_at"] else now()
    return max(0, int((end - start).total_seconds() // 60)) if start and end else 0

def day_of(e): return parse_dt(e["start_at"]).date()
def running(uid): return next((e for e in S["entries"] if e["user_id"] == uid and not e["end_at"]), None)

def own_entry(ctx, f, draft=False):
    e = find("entries", f.get("entry_id"))
    need(e and e["user_id"] == ctx.user["id"], "Entry not found.")
    need(not draft or e["status"] == "draft", "Only draft entries can be changed.")
    return e

def entry_json(e, clocked_in):
    run, draft = not e["end_at"], e["status"] == "draft"
    return {"id": e["id"], "start_at": e["start_at"], "end_at": e["end_at"], "duration_minutes": minutes(e),
            "status": "running" if run else e["status"], "notes": e["notes"],
            "project_name": name_of("projects", e["task_id"]), "client_name": name_of("clients", e["customer_id"]),
            "task_id": e["task_id"], "customer_id": e["customer_id"], "running": run,
            "can_submit": draft, "can_continue": not run and not clocked_in, "can_edit": draft, "can_delete": draft}

def status_data(u):
    run, today = running(u["id"]), date.today()
    monday = today - timedelta(days=today.weekday())
    week = [e for e in S["entries"] if e["user_id"] == u["id"] and monday <= day_of(e) < monday + timedelta(7)]
    days = [{"date": (monday + timedelta(i)).isoformat(), "label": DAYS[i],
             "minutes": sum(minutes(e) for e in week if day_of(e) == monday + timedelta(i))} for i in range(7)]
    week.sort(key=lambda e: (e["start_at"], e["id"]), reverse=True)
    return {"clocked_in": bool(run), "clock_in_at": run["start_at"] if run else "",
            "task_id": run["task_id"] if run else 0, "customer_id": run["customer_id"] if run else 0,
            "notes": run["notes"] if run else "", "projects": named("projects"), "clients": named("clients"),
            "today_minutes": days[today.weekday()]["minutes"], "week_minutes": sum(d["minutes"] for d in days),
            "week_days": days, "entries": [entry_json(e, bool(run)) for e in week],
            "user": user_json(u), "company": company_json()}

def open_entry(uid, start, task_id=0, customer_id=0, notes="", lat=0.0, lng=0.0, job_id=0, branch_id=0):
    e = {"id": new_id("entries"), "user_id": uid, "start_at": start.strftime(TS), "end_at": "", "status": "running",
         "notes": notes, "task_id": task_id, "customer_id": customer_id, "job_id": job_id, "branch_id": branch_id,
         "break_minutes": 0, "start_lat": lat, "start_lng": lng, "end_lat": 0.0, "end_lng": 0.0}
    S["entries"].append(e)
    return e

def close_entry(e, end, lat=0.0, lng=0.0):
    start = parse_dt(e["start_at"])
    e.update(end_at=max(end, start).strftime(TS), status="draft", end_lat=lat, end_lng=lng)

@action("status")
def status(ctx, f): return "", status_data(ctx.user)

@action("clock_in")
def clock_in(ctx, f):
    u = ctx.user
    need(not running(u["id"]), "You are already clocked in.")
    start = parse_dt(f.get("start_at")) if txt(f, "start_at") else None
    open_entry(u["id"], min(start or now(), now()), num(f.get("task_id")), num(f.get("customer_id")),
               txt(f, "notes"), fnum(f.get("lat")), fnum(f.get("lng")))
    return "Clocked in.", status_data(u)

@action("clock_out")
def clock_out(ctx, f):
    e = running(ctx.user["id"])
    need(e, "You are not clocked in.")
    end = parse_dt(f.get("end_at")) if txt(f, "end_at") else None
    close_entry(e, min(end or now(), now()), fnum(f.get("lat")), fnum(f.get("lng")))
    return "Clocked out.", status_data(ctx.user)

@action("continue")
def continue_entry(ctx, f):
    e = own_entry(ctx, f)
    need(not running(ctx.user["id"]), "You are already clocked in.")
    open_entry(ctx.user["id"], now(), e["task_id"], e["customer_id"], e["notes"], job_id=e.get("job_id", 0),
               branch_id=e.get("branch_id", 0))
    return "Clocked in.", status_data(ctx.user)

@action("update_details")
def update_details(ctx, f):
    e = running(ctx.user["id"])
    need(e, "You are not clocked in.")
    e.update(task_id=num(f.get("task_id")), customer_id=num(f.get("customer_id")), notes=txt(f, "notes"))
    return "Details saved.", status_data(ctx.user)

@action("add_time")
def add_time(ctx, f):
    day, st, et = parse_day(f.get("date")), parse_hm(f.get("start_time")), parse_hm(f.get("end_time"))
    need(day and st is not None and et is not None, "Enter a date (YYYY-MM-DD) and start and end times (HH:mm).")
    start, end = datetime.combine(day, st), datetime.combine(day, et)
    if end <= start:
        end += timedelta(days=1)
    need(end <= now(), "Time in the future cannot be added.")
    e = open_entry(ctx.user["id"], start, num(f.get("task_id")), num(f.get("customer_id")), txt(f, "notes"))
    close_entry(e, end)
    return "Time added.", status_data(ctx.user)

@action("entry_update")
def entry_update(ctx, f):
    e = own_entry(ctx, f, draft=True)
    start, end = parse_dt(f.get("start_at")), parse_dt(f.get("end_at"))
    need(start and end, "Enter a start and an end.")
    need(end > start, "The end must be after the start.")
    e.update(start_at=start.strftime(TS), end_at=end.strftime(TS))
    return "Entry updated.", status_data(ctx.user)

@action("entry_submit")
def entry_submit(ctx, f):
    own_entry(ctx, f, draft=True)["status"] = "submitted"
    return "Submitted for approval.", status_data(ctx.user)

@action("entries_submit_all")
def entries_submit_all(ctx, f):
    drafts = [e for e in S["entries"] if e["user_id"] == ctx.user["id"] and e["status"] == "draft"]
    need(drafts, "There are no drafts to submit.", status_data(ctx.user))
    for e in drafts:
        e["status"] = "submitted"
    return "%d submitted for approval." % len(drafts), status_data(ctx.user)

@action("entry_delete")
def entry_delete(ctx, f):
    S["entries"].remove(own_entry(ctx, f, draft=True))
    return "Draft deleted.", status_data(ctx.user)

@action("time_card")
def time_card(ctx, f):
    u, today = ctx.user, date.today()
    d_from = parse_day(f.get("date_from")) or today - timedelta(days=today.weekday())
    d_to = parse_day(f.get("date_to")) or d_from + timedelta(days=6)
    need(d_to >= d_from, "The end date must be on or after the start date.")
    rows = sorted((e for e in S["entries"] if e["user_id"] == u["id"] and d_from <= day_of(e) <= d_to),
                  key=lambda e: e["start_at"])
    lines = []
    for e in rows:
        brk = min(num(e.get("break_minutes")), minutes(e))
        lines.append({"start_at": e["start_at"], "end_at": e["end_at"], "paid_minutes": minutes(e) - brk,
                      "break_minutes": brk, "status": "running" if not e["end_at"] else e["status"],
                      "notes": e["notes"], "project_name": name_of("projects", e["task_id"]),
                      "client_name": name_of("clients", e["customer_id"]), "job_name": name_of("jobs", e.get("job_id")),
                      "branch_name": name_of("branches", e.get("branch_id")), "running": not e["end_at"],
                      "start_lat": e.get("start_lat", 0.0), "start_lng": e.get("start_lng", 0.0),
                      "end_lat": e.get("end_lat", 0.0), "end_lng": e.get("end_lng", 0.0)})
    return "", {"company_name": S["company"]["name"], "user_name": u["name"], "user_email": u.get("email", ""),
                "date_from": d_from.isoformat(), "date_to": d_to.isoformat(),
                "paid_minutes": sum(x["paid_minutes"] for x in lines),
                "break_minutes": sum(x["break_minutes"] for x in lines), "lines": lines}

# ---- kiosk -----------------------------------------------------------------------------------
def roster():
    staff = []
    for p in (u for u in S["users"] if u.get("on_kiosk")):
        run = running(p["id"])
        staff.append({"id": p["id"], "name": p["name"], "clocked_in": bool(run), "clock_in": run["start_at"] if run else "",
                      "job_name": name_of("jobs", run.get("job_id")) if run else "", "has_pin": bool(p.get("pin")),
                      "branches": list(p.get("branches", []))})
    return {"branches": named("branches"), "jobs": named("jobs"), "staff": staff}

def kiosk_only(ctx):
    need(ctx.user.get("kiosk") or is_manager(ctx.user), "Not allowed.")

@action("kiosk_roster")
def kiosk_roster(ctx, f):
    kiosk_only(ctx)
    return "", roster()

@action("kiosk_clock")
def kiosk_clock(ctx, f):
    kiosk_only(ctx)
    p = user(f.get("target_user_id"))
    need(p and p.get("on_kiosk"), "That person is not on this clock.", roster())
    branch_id, job_id, pin = num(f.get("branch_id")), num(f.get("job_id")), txt(f, "pin")
    confirm = txt(f, "pin_confirm")
    need(not p.get("branches") or branch_id in p["branches"], "This person cannot clock in at the selected branch.", roster())
    if not p.get("pin"):
        need(confirm, "Set up your PIN: choose a 4-digit PIN and enter it twice.", dict(roster(), needs_pin_setup=True))
        need(len(pin) == 4 and pin.isdigit(), "PIN must be exactly 4 digits.")
        need(pin != "1234", "1234 is not allowed. Choose another PIN.")
        need(pin == confirm, "The PINs do not match.")
        p["pin"] = pin
    elif pin != p["pin"]:
        raise Fail("Wrong PIN.")
    run, mode = running(p["id"]), txt(f, "mode")
    need(mode != ("in" if run else "out"), "%s is already clocked %s." % (p["name"], "in" if run else "out"), roster())
    if run:
        close_entry(run, now())
        msg = "%s clocked out." % p["name"]
    else:
        open_entry(p["id"], now(), job_id=job_id if find("jobs", job_id) else 0, branch_id=branch_id)
        msg = "%s clocked in." % p["name"]
    return msg, roster()

# ---- tasks -----------------------------------------------------------------------------------
def task_json(t):
    return {"id": t["id"], "title": t["title"], "description": t["description"], "status": t["status"],
            "priority": t["priority"], "due_date": t["due_date"], "assigned_to_user_id": t["assigned_to_user_id"],
            "assigned_to_name": name_of("users", t["assigned_to_user_id"]),
            "created_by_name": name_of("users", t["created_by_user_id"])}

def mine(t, u): return u["id"] in (t["assigned_to_user_id"], t["created_by_user_id"])

def get_task(ctx, f):
    t = find("tasks", f.get("task_id"))
    need(t and (mine(t, ctx.user) or is_manager(ctx.user)), "Task not found.")
    return t

def attachments(kind, id_):
    return [{"id": a["id"], "name": a["name"]} for a in S["attachments"] if a["target_type"] == kind and a["target_id"] == id_]

@action("tasks_list")
def tasks_list(ctx, f):
    u, manage, st = ctx.user, is_manager(ctx.user), txt(f, "status")
    rows = [t for t in S["tasks"] if (manage and txt(f, "view") == "all" or mine(t, u)) and (not st or t["status"] == st)]
    rows.sort(key=lambda t: (t["status"] == "done", t["due_date"] or "9999", t["id"]))
    return "", {"tasks": [task_json(t) for t in rows], "can_manage": manage}

@action("task_detail")
def task_detail(ctx, f):
    t = get_task(ctx, f)
    comments = [{"id": c["id"], "body": c["body"], "created_at": c["created_at"], "user_name": name_of("users", c["user_id"])}
                for c in S["task_comments"] if c["task_id"] == t["id"]]
    return "", {"task": task_json(t), "comments": comments, "attachments": attachments("task", t["id"])}

@action("task_update_status")
def task_update_status(ctx, f):
    t, st = get_task(ctx, f), txt(f, "status")
    need(st in ("pending", "in_progress", "done"), "Unknown status.")
    t["status"] = st
    if t["created_by_user_id"] != ctx.user["id"]:
        alert(t["created_by_user_id"], "Task updated", "%s: %s" % (t["title"], st.replace("_", " ")), "tasks", "task", t["id"])
    return "Status saved.", {"task": task_json(t)}

@action("task_add_comment")
def task_add_comment(ctx, f):
    t, body = get_task(ctx, f), txt(f, "body")
    need(body, "Write a comment first.")
    S["task_comments"].append({"id": new_id("task_comments"), "task_id": t["id"], "user_id": ctx.user["id"],
                               "body": body, "created_at": stamp()})
    return "Comment added.", {}

@action("task_create")
def task_create(ctx, f):
    title, assignee = txt(f, "title"), num(f.get("assigned_to_user_id"))
    need(title, "Title is required.")
    need(not txt(f, "due_date") or parse_day(f.get("due_date")), "Use a due date like 2025-01-31.")
    need(not assignee or user(assignee), "Unknown person.")
    t = {"id": new_id("tasks"), "title": title, "description": txt(f, "description"), "status": "pending",
         "priority": txt(f, "priority") if txt(f, "priority") in ("low", "medium", "high") else "medium",
         "due_date": txt(f, "due_date"), "assigned_to_user_id": assignee, "created_by_user_id": ctx.user["id"]}
    S["tasks"].append(t)
    if assignee and assignee != ctx.user["id"]:
        alert(assignee, "New task for you", title, "tasks", "task", t["id"])
    return "Task created.", {"task_id": t["id"], "task": task_json(t)}

@action("staff_list")
def staff_list(ctx, f): return "", {"staff": [{"id": u["id"], "name": u["name"]} for u in people()]}

# ---- tickets ---------------------------------------------------------------------------------
def ticket_json(t):
    return {"id": t["id"], "subject": t["subject"], "status": t["status"], "priority": t["priority"],
            "updated_at": t["updated_at"], "company_name": S["company"]["name"],
            "requester_name": name_of("users", t["requester_id"])}

def get_ticket(ctx, f):
    t = find("tickets", f.get("ticket_id"))
    need(t and (is_staff(ctx.user) or t["requester_id"] == ctx.user["id"]), "Ticket not found.")
    return t

def ticket_data(ctx, t):
    msgs = [{"id": m["id"], "body": m["body"], "created_at": m["created_at"], "author_name": name_of("users", m["user_id"]),
             "staff": is_staff(user(m["user_id"]) or {}), "mine": m["user_id"] == ctx.user["id"]}
            for m in S["ticket_messages"] if m["ticket_id"] == t["id"]]
    return {"can_staff": is_staff(ctx.user), "ticket": ticket_json(t), "messages": msgs,
            "attachments": attachments("ticket", t["id"])}

@action("tickets_list")
def tickets_list(ctx, f):
    st = txt(f, "status")
    rows = [t for t in S["tickets"]
            if (is_staff(ctx.user) or t["requester_id"] == ctx.user["id"]) and (not st or t["status"] == st)]
    rows.sort(key=lambda t: t["updated_at"], reverse=True)
    return "", {"can_staff": is_staff(ctx.user), "tickets": [ticket_json(t) for t in rows]}

@action("ticket_detail")
def ticket_detail(ctx, f): return "", ticket_data(ctx, get_ticket(ctx, f))

def add_ticket_message(t, uid, body):
    S["ticket_messages"].append({"id": new_id("ticket_messages"), "ticket_id": t["id"], "user_id": uid,
                                 "body": body, "created_at": stamp()})
    t["updated_at"] = stamp()

@action("ticket_reply")
def ticket_reply(ctx, f):
    t, body = get_ticket(ctx, f), txt(f, "body")
    need(body, "Write a reply first.")
    add_ticket_message(t, ctx.user["id"], body)
    if t["requester_id"] != ctx.user["id"]:
        alert(t["requester_id"], "Reply on: " + t["subject"], body, "tickets", "ticket", t["id"])
    return "Reply sent.", ticket_data(ctx, t)

@action("ticket_status")
def ticket_status(ctx, f):
    t, st = get_ticket(ctx, f), txt(f, "status")
    need(is_staff(ctx.user), "Only support staff can change the status.")
    need(st in ("open", "in_progress", "pending_customer", "closed"), "Unknown status.")
    t["status"], t["updated_at"] = st, stamp()
    return "Status saved.", ticket_data(ctx, t)

@action("ticket_create")
def ticket_create(ctx, f):
    subject, body = txt(f, "subject"), txt(f, "body")
    need(subject and body, "Enter a subject and a message.")
    t = {"id": new_id("tickets"), "subject": subject, "status": "open", "requester_id": ctx.user["id"],
         "priority": txt(f, "priority") if txt(f, "priority") in ("low", "normal", "high", "urgent") else "normal",
         "updated_at": stamp()}
    S["tickets"].append(t)
    add_ticket_message(t, ctx.user["id"], body)
    return "Ticket created.", {"ticket_id": t["id"]}

# ---- chat ------------------------------------------------------------------------------------
def members(t): return [u["id"] for u in people()] if t["kind"] == "channel" else t["members"]

def thread_title(t, uid):
    if t["kind"] == "direct":
        return next((name_of("users", m) for m in t["members"] if m != uid), "Direct")
    return t["name"]

def get_thread(ctx, f):
    t = find("chat_threads", f.get("id"))
    kind = txt(f, "kind")
    need(t and kind in ("", t["kind"]) and ctx.user["id"] in members(t), "Conversation not found.")
    return t

def message_json(m, uid):
    return {"id": m["id"], "user_name": name_of("users", m["user_id"]), "body": m["body"],
            "created_at": m["created_at"], "mine": m["user_id"] == uid}

def post_chat(t, uid, body):
    m = {"id": new_id("chat_messages"), "thread_id": t["id"], "user_id": uid, "body": body, "created_at": stamp()}
    S["chat_messages"].append(m)
    READS[(uid, t["id"])] = m["id"]
    who = name_of("users", uid)
    for other in members(t):
        if other != uid:
            alert(other, who if t["kind"] == "direct" else "%s in %s" % (who, t["name"]), body, "chat", t["kind"], t["id"])
    return m

def direct_with(a, b):
    t = next((t for t in S["chat_threads"] if t["kind"] == "direct" and sorted(t["members"]) == sorted([a, b])), None)
    if not t:
        t = {"id": new_id("chat_threads"), "kind": "direct", "name": "", "members": [a, b]}
        S["chat_threads"].append(t)
    return t

@action("chat_list")
def chat_list(ctx, f):
    uid, out = ctx.user["id"], {"channels": [], "groups": [], "directs": []}
    for t in S["chat_threads"]:
        if uid not in members(t):
            continue
        msgs = [m for m in S["chat_messages"] if m["thread_id"] == t["id"]]
        if t["kind"] == "direct" and not msgs:
            continue
        last, seen = msgs[-1]["body"] if msgs else "", READS.get((uid, t["id"]), 0)
        out[{"channel": "channels", "group": "groups"}.get(t["kind"], "directs")].append(
            {"id": t["id"], "name": thread_title(t, uid), "preview": last[:80],
             "unread": sum(1 for m in msgs if m["id"] > seen and m["user_id"] != uid)})
    out["people"] = [{"id": u["id"], "name": u["name"]} for u in people(uid)]
    return "", out

@action("chat_messages")
def chat_messages(ctx, f):
    t, since, uid = get_thread(ctx, f), num(f.get("since_id")), ctx.user["id"]
    msgs = [m for m in S["chat_messages"] if m["thread_id"] == t["id"]]
    if msgs:
        READS[(uid, t["id"])] = max(READS.get((uid, t["id"]), 0), msgs[-1]["id"])
    return "", {"id": t["id"], "kind": t["kind"], "title": thread_title(t, uid),
                "messages": [message_json(m, uid) for m in msgs if m["id"] > since]}

@action("chat_send")
def chat_send(ctx, f):
    t, body = get_thread(ctx, f), txt(f, "body")
    need(body, "Write a message first.")
    need(len(body) <= 4000, "That message is too long.")
    return "Sent.", {"id": t["id"], "message": message_json(post_chat(t, ctx.user["id"], body), ctx.user["id"])}

@action("chat_open")
def chat_open(ctx, f):
    other = user(f.get("to_user_id"))
    need(other and not other.get("kiosk") and other["id"] != ctx.user["id"], "That person is not available for chat.")
    t = direct_with(ctx.user["id"], other["id"])
    return "", {"id": t["id"], "kind": "direct", "title": other["name"]}

# ---- notes -----------------------------------------------------------------------------------
def note_visible(n, u): return n["owner_id"] == u["id"] or n["scope"] == "shared"
def note_editable(n, u): return n["owner_id"] == u["id"] or (n["scope"] == "shared" and is_manager(u))

def note_json(n, u):
    return {"id": n["id"], "title": n["title"], "content": n["content"], "scope": n["scope"],
            "background_color": n["background_color"], "pinned": n["pinned"], "archived": n["archived"],
            "category_id": n["category_id"], "category_name": name_of("note_categories", n["category_id"]),
            "reminder_due": n.get("reminder_due", ""), "updated_at": n["updated_at"], "can_edit": note_editable(n, u)}

def new_note(ctx, title, content, color="#ffffcc", pinned=False, scope="private", category_id=0, reminder=""):
    need(title or content.strip(), "Write something first.")
    n = {"id": new_id("notes"), "owner_id": ctx.user["id"], "title": title, "content": content, "scope": scope,
         "background_color": color or "#ffffcc", "pinned": pinned, "archived": False,
         "category_id": category_id if find("note_categories", category_id) else 0, "reminder_due": reminder,
         "updated_at": stamp()}
    S["notes"].append(n)
    return "Note saved.", {"id": n["id"], "note": note_json(n, ctx.user)}

def first_category(f):
    try:
        ids = json.loads(f.get("category_ids") or "[]") if isinstance(f.get("category_ids"), str) else f.get("category_ids")
        return num(ids[0]) if ids else 0
    except (ValueError, TypeError, IndexError):
        return 0

@action("notes_list")
def notes_list(ctx, f):
    u, q, arch = ctx.user, txt(f, "search").lower(), flag(f.get("archived"))
    rows = [n for n in S["notes"] if note_visible(n, u) and n["archived"] == arch
            and (not q or q in (n["title"] + "\n" + n["content"]).lower())]
    rows.sort(key=lambda n: n["updated_at"], reverse=True)
    rows.sort(key=lambda n: n["pinned"], reverse=True)
    return "", {"notes": [note_json(n, u) for n in rows], "categories": named("note_categories")}

@action("notes_save")
def notes_save(ctx, f):
    scope = "private" if txt(f, "scope") == "private" else "shared"
    if num(f.get("id")) == 0:
        return new_note(ctx, txt(f, "title"), str(f.get("content") or ""), txt(f, "background_color"),
                        flag(f.get("pinned")), scope, num(f.get("category_id")))
    n = find("notes", f.get("id"))
    need(n and note_visible(n, ctx.user), "Note not found.")
    need(note_editable(n, ctx.user), "You cannot edit this note.")
    cat = num(f.get("category_id"))
    n.update(title=txt(f, "title"), content=str(f.get("content") or ""), scope=scope,
             background_color=txt(f, "background_color") or n["background_color"], pinned=flag(f.get("pinned")),
             archived=flag(f.get("archived")), category_id=cat if find("note_categories", cat) else 0, updated_at=stamp())
    return "Note saved.", {"id": n["id"], "note": note_json(n, ctx.user)}

@action("note_create")
def note_create(ctx, f):
    return new_note(ctx, txt(f, "title"), str(f.get("body") or "").strip(), txt(f, "color"), flag(f.get("sticky")),
                    "private", first_category(f), txt(f, "reminder_due"))

@action("checklist_create")
def checklist_create(ctx, f):
    items = f.get("items") or "[]"
    try:
        items = json.loads(items) if isinstance(items, str) else items
    except ValueError:
        items = str(items).splitlines()
    lines = ["\u2610 " + str(i).strip() for i in items if str(i).strip()]
    return new_note(ctx, txt(f, "title"), "\n".join(lines), category_id=first_category(f))

@action("notes_delete")
def notes_delete(ctx, f):
    n = find("notes", f.get("id"))
    need(n and note_visible(n, ctx.user), "Note not found.")
    need(note_editable(n, ctx.user), "You cannot delete this note.")
    S["notes"].remove(n)
    return "Note deleted.", {}

# ---- password vault --------------------------------------------------------------------------
def vault_visible(v, u): return v["owner_id"] == u["id"] or v["scope"] == "shared"
def vault_editable(v, u): return v["owner_id"] == u["id"] or (v["scope"] == "shared" and is_manager(u))

def get_vault(ctx, f, edit=False):
    v = find("vault", f.get("id"))
    need(v and vault_visible(v, ctx.user), "Password not found.")
    need(not edit or vault_editable(v, ctx.user), "You cannot change this password.")
    return v

@action("passwords_list")
def passwords_list(ctx, f):
    u, q = ctx.user, txt(f, "search").lower()
    rows = [v for v in S["vault"] if vault_visible(v, u)
            and (not q or q in " ".join((v["title"], v["username"], v["url"], v["notes"])).lower())]
    rows.sort(key=lambda v: v["title"].lower())
    return "", {"categories": named("vault_categories"), "entries": [
        {"id": v["id"], "title": v["title"], "username": v["username"], "url": v["url"], "notes": v["notes"],
         "scope": v["scope"], "category_id": v["category_id"], "category_name": name_of("vault_categories", v["category_id"]),
         "can_edit": vault_editable(v, u)} for v in rows]}

@action("passwords_save")
def passwords_save(ctx, f):
    title, password = txt(f, "title"), str(f.get("password") or "")
    need(title, "Title is required.")
    cat = num(f.get("category_id"))
    fields = {"title": title, "username": txt(f, "username"), "url": txt(f, "url"), "notes": str(f.get("notes") or ""),
              "scope": "private" if txt(f, "scope") == "private" else "shared",
              "category_id": cat if find("vault_categories", cat) else 0}
    if num(f.get("id")) == 0:
        need(password, "Password is required.")
        S["vault"].append(dict(fields, id=new_id("vault"), owner_id=ctx.user["id"], password=password))
        return "Password added", {"id": S["vault"][-1]["id"]}
    v = get_vault(ctx, f, edit=True)
    v.update(fields)
    if password:      # none sent: the stored password stays
        v["password"] = password
    return "Password saved", {"id": v["id"]}

@action("passwords_reveal")
def passwords_reveal(ctx, f):
    v = get_vault(ctx, f)
    S["vault_log"].append({"entry_id": v["id"], "user_id": ctx.user["id"], "action": txt(f, "log_action") or "reveal",
                           "at": stamp()})
    return "", {"id": v["id"], "username": v["username"], "password": v["password"]}

@action("passwords_delete")
def passwords_delete(ctx, f):
    S["vault"].remove(get_vault(ctx, f, edit=True))
    return "Password deleted.", {}

# ---- time off, documents, photos -------------------------------------------------------------
def time_off_json(r):
    return {"id": r["id"], "user_name": name_of("users", r["user_id"]), "start_date": r["start_date"],
            "end_date": r["end_date"], "status": r["status"], "reason": r["reason"]}

@action("time_off_list")
def time_off_list(ctx, f):
    u = ctx.user
    pending = [r for r in S["time_off"] if r["status"] == "pending" and r["user_id"] != u["id"]] if can_review(u) else []
    return "", {"mine": [time_off_json(r) for r in reversed(S["time_off"]) if r["user_id"] == u["id"]],
                "pending": [time_off_json(r) for r in pending], "can_review": can_review(u)}

@action("time_off_request", "time_off_save")
def time_off_request(ctx, f):
    start, end = parse_day(f.get("start_date")), parse_day(f.get("end_date") or f.get("start_date"))
    need(start and end, "Use dates like 2025-01-31.")
    need(end >= start, "The end date must be on or after the start date.")
    r = {"id": new_id("time_off"), "user_id": ctx.user["id"], "start_date": start.isoformat(),
         "end_date": end.isoformat(), "reason": txt(f, "reason"), "status": "pending", "reviewed_by": 0}
    S["time_off"].append(r)
    for m in S["users"]:
        if can_review(m) and m["id"] != ctx.user["id"]:
            alert(m["id"], "Time off request", "%s: %s to %s" % (ctx.user["name"], r["start_date"], r["end_date"]),
                  "clock", "time_off", r["id"])
    return "Sent for review", {"id": r["id"]}

@action("time_off_review", "time_off_decide")
def time_off_review(ctx, f):
    need(can_review(ctx.user), "Not allowed.")
    r, decision = find("time_off", f.get("id")), txt(f, "decision") or txt(f, "status")
    need(r, "Request not found.")
    need(decision in ("approved", "rejected"), "Choose approved or rejected.")
    r.update(status=decision, reviewed_by=ctx.user["id"])
    alert(r["user_id"], "Time off " + decision, "%s to %s" % (r["start_date"], r["end_date"]), "clock", "time_off", r["id"])
    return "Time off %s." % decision, {"id": r["id"]}

@action("documents_list")
def documents_list(ctx, f):
    return "", {"documents": [{"id": d["id"], "name": d["name"], "folder": d.get("folder", "")} for d in S["documents"]]}

@action("document_link")
def document_link(ctx, f):
    d = find("documents", f.get("id"))
    need(d, "File not found.")
    return "", {"id": d["id"], "url": "http://%s/doc/%d" % (ctx.host, d["id"])}

@action("save_photo", "attachment_save")
def save_photo(ctx, f):
    kind, target = txt(f, "target_type"), num(f.get("target_id"))
    coll = {"task": "tasks", "ticket": "tickets"}.get(kind)
    need(coll and find(coll, target), "Nothing to attach the photo to.")
    try:
        raw = base64.b64decode(str(f.get("photo_base64") or f.get("data_base64") or ""), validate=True)
    except (binascii.Error, ValueError):
        raw = b""
    need(raw, "The photo could not be read.")
    need(len(raw) <= 1_500_000, "Use a photo under 1.5 MB.")
    a = {"id": new_id("attachments"), "target_type": kind, "target_id": target, "name": txt(f, "name") or "photo.jpg",
         "size": len(raw), "user_id": ctx.user["id"], "created_at": stamp()}
    S["attachments"].append(a)
    return "Photo added", {"id": a["id"]}

# ---- alerts ----------------------------------------------------------------------------------
@action("notifications_poll")
def notifications_poll(ctx, f):
    uid = ctx.user["id"]
    alerts = [{k: a[k] for k in ("id", "title", "body", "screen", "kind", "target_id")}
              for a in S["alerts"] if a["user_id"] == uid and not a["acked"]]
    run, clock = running(uid), {"alert": False, "start_at": "", "minutes": 0}
    if run:
        mins = minutes(run)
        hours = fnum(S["settings"].get("clock_alert_hours", 8))
        clock = {"alert": mins >= hours * 60, "start_at": run["start_at"], "minutes": mins}
    return "", {"alerts": alerts, "clock": clock}

@action("notifications_ack")
def notifications_ack(ctx, f):
    ids = f.get("ids")
    ids = {num(i) for i in (ids if isinstance(ids, list) else str(ids or "").split(","))}
    n = 0
    for a in S["alerts"]:
        if a["user_id"] == ctx.user["id"] and a["id"] in ids and not a["acked"]:
            a["acked"], n = True, n + 1
    return "", {"acked": n}

# ---- test hooks (debug_ only) ----------------------------------------------------------------
@action("debug_set")
def debug_set(ctx, f):
    key = txt(f, "key")
    if key in ("projects", "clients"):   # the company's lists, replaced whole
        S[key] = f.get("value") or []
        return "Set.", {}
    need(key in S["settings"] or key in ("live_url", "local_url", "apk_url", "selected_server"), "Unknown setting.")
    S["settings"][key] = f.get("value")
    return "Set.", {"settings": S["settings"]}

PAUSE = {"until": 0.0}

@action("debug_pause")
def debug_pause(ctx, f):
    """The hub stops answering for some seconds, as if the network were down."""
    PAUSE["until"] = time.time() + fnum(f.get("seconds"))
    return "Paused.", {}

@action("debug_send_chat")
def debug_send_chat(ctx, f):
    """Another person posts: from_email, then kind+id, or to_email for a direct thread."""
    sender = by_email(f.get("from_email")) or user(f.get("from_user_id"))
    need(sender, "Unknown sender.")
    to = by_email(f.get("to_email")) or (user(f.get("to_user_id")) if f.get("to_user_id") else None)
    t = direct_with(sender["id"], to["id"]) if to else find("chat_threads", f.get("id"))
    need(t and sender["id"] in members(t), "Conversation not found.")
    m = post_chat(t, sender["id"], txt(f, "body") or "Hello")
    return "Sent.", {"id": t["id"], "message": message_json(m, ctx.user["id"])}

# ---- seed, dispatch, HTTP --------------------------------------------------------------------
def load_seed(path):
    with open(path, encoding="utf-8") as fh:
        seed = json.load(fh)
    S.clear()
    S.update(seed)
    for k in ("entries", "tasks", "task_comments", "tickets", "ticket_messages", "chat_threads", "chat_messages",
              "notes", "vault", "time_off", "documents", "attachments", "alerts", "vault_log"):
        S.setdefault(k, [])
    today, entries = date.today(), S["entries"]
    S["entries"] = []
    for e in entries:   # seed entries are given as days_ago + HH:mm times
        day = today - timedelta(days=num(e.get("days_ago")))
        start = datetime.combine(day, parse_hm(e["start"]))
        end = datetime.combine(day, parse_hm(e["end"])) if e.get("end") else None
        x = open_entry(num(e["user_id"]), start, num(e.get("task_id")), num(e.get("customer_id")), e.get("notes", ""),
                       fnum(e.get("lat")), fnum(e.get("lng")), num(e.get("job_id")), num(e.get("branch_id")))
        x["break_minutes"] = num(e.get("break_minutes"))
        if end:
            close_entry(x, end + timedelta(days=1) if end <= start else end, fnum(e.get("lat")), fnum(e.get("lng")))
            x["status"] = e.get("status", "draft")

def handle(raw, host):
    try:
        f = json.loads(raw.decode("utf-8") or "{}")
    except ValueError:
        f = {k: v[-1] for k, v in urllib.parse.parse_qs(raw.decode("utf-8", "replace")).items()}
    f = f if isinstance(f, dict) else {}
    ctx, name = SimpleNamespace(host=host, user=None), str(f.get("action") or "")
    with LOCK:
        try:
            fn = ACTIONS.get(name)
            need(fn, "Unknown action")
            if name not in OPEN_ACTIONS:
                ctx.user = user(SESSIONS.get(txt(f, "token"), 0))
                need(ctx.user, EXPIRED)
            (message, data), ok = fn(ctx, f), True
        except Fail as e:
            ok, message, data = False, e.message, e.data
        except Exception as e:  # a stand-in bug should show, not hang the app
            ok, message, data = False, "Server error: %s" % e, {}
        data = dict(data or {})
        for k, v in server_fields(ctx).items():
            data.setdefault(k, v)
        return {"success": ok, "message": message, "data": data}

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args): pass

    def reply(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def host(self):
        return self.headers.get("Host") or "%s:%d" % self.server.server_address[:2]

    def do_GET(self):
        path = self.path.split("?")[0].rstrip("/")
        if path == "/apk":
            return self.reply(200, APK_BYTES, "application/vnd.android.package-archive")
        if path.startswith("/doc/"):
            with LOCK:
                d = find("documents", path[5:])
                body = d and ("%s\n\n%s\n" % (d["name"], d.get("body", ""))).encode("utf-8")
            if d:
                return self.reply(200, body, "text/plain; charset=utf-8")
        self.reply(404, b"Not found\n", "text/plain; charset=utf-8")

    def body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        raw = b""
        while True:   # chunked body: "<hex size>\r\n<data>\r\n" ... "0\r\n\r\n"
            size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if not size:
                self.rfile.readline()
                return raw
            raw += self.rfile.read(size + 2)[:size]

    def do_POST(self):
        raw = self.body()
        if time.time() < PAUSE["until"]:   # debug_pause: hang up, as a network that is down would
            self.close_connection = True
            return
        out = json.dumps(handle(raw, self.host())).encode("utf-8")
        self.reply(200, out, "application/json; charset=utf-8")

def main():
    ap = argparse.ArgumentParser(description="Stand-in for the company hub server.")
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = ap.parse_args()
    load_seed(args.seed)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == "__main__":
    main()
