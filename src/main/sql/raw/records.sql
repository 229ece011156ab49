-- The raw resource "records" that mingli.database.SynchronizationDatabase copies on first use: the
-- notes, empty. Every column has a non-null default, since Record reads each row's keys in order.
CREATE TABLE records (
  local_id INTEGER PRIMARY KEY AUTOINCREMENT,
  id INTEGER NOT NULL DEFAULT 0,
  local_status INTEGER NOT NULL DEFAULT 1,
  created INTEGER NOT NULL DEFAULT 0,
  update_time INTEGER NOT NULL DEFAULT 0,
  is_deleted INTEGER NOT NULL DEFAULT 0,
  name TEXT NOT NULL DEFAULT '',
  comment TEXT NOT NULL DEFAULT '',
  bazi_hour_date INTEGER NOT NULL DEFAULT 0,
  buttons_state INTEGER NOT NULL DEFAULT 0,
  adjustment_type INTEGER NOT NULL DEFAULT 0,
  location_name TEXT NOT NULL DEFAULT '',
  timezone_name TEXT NOT NULL DEFAULT '',
  latitude REAL NOT NULL DEFAULT 0,
  longitude REAL NOT NULL DEFAULT 0,
  timezone_offset REAL NOT NULL DEFAULT 0,
  schedule_notification INTEGER NOT NULL DEFAULT 0,
  seconds_notify_before INTEGER NOT NULL DEFAULT 0,
  event_id TEXT NOT NULL DEFAULT '',
  info_string TEXT NOT NULL DEFAULT '',
  pillar_info TEXT NOT NULL DEFAULT ''
);
