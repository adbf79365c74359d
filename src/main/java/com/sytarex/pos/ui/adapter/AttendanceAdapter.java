/*
 * Draws each employee as an attendance card in one of two looks, working or not yet checked in,
 * and passes the tapped employee to the host through a listener. The host supplies data with
 * setEmployees, which replaces the internal list and redraws every row. onBindViewHolder picks
 * colours, status pill, shift line and action hint from isWorking, hasPin and today's minute and
 * session counters. The adapter never changes employee data; a tap only hands the bound entry to
 * the listener.
 */
package com.sytarex.pos.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.sytarex.pos.R;
import com.sytarex.pos.model.PosAttendanceEmployee;
import com.sytarex.pos.printer.PrintFormatter;

import java.util.ArrayList;
import java.util.List;

public class AttendanceAdapter extends RecyclerView.Adapter<AttendanceAdapter.EmployeeViewHolder> {

    public interface OnEmployeeClickListener {
        void onEmployeeClick(PosAttendanceEmployee employee);
    }

    private final Context context;
    private final OnEmployeeClickListener listener;
    /**
     * Holds references to the caller's employee objects, not copies, so a change made to one of
     * those objects shows up on the next bind.
     */
    private final List<PosAttendanceEmployee> employees = new ArrayList<>();

    public AttendanceAdapter(Context context, OnEmployeeClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Swaps the whole list in place; a null argument leaves it empty. notifyDataSetChanged redraws
     * every row because the adapter does not work out which rows changed.
     */
    public void setEmployees(List<PosAttendanceEmployee> data) {
        employees.clear();
        if (data != null) employees.addAll(data);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public EmployeeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_attendance_employee, parent, false);
        return new EmployeeViewHolder(v);
    }

    /**
     * Splits minutes into hours and the remainder. Zero or negative gives "0 phút", under an hour
     * gives only minutes, and otherwise both parts appear. For example, 135 gives h=2, m=15 and
     * "2g 15p", 45 gives "45 phút", and 120 gives "2g 0p".
     */
    private static String formatDuration(int minutes) {
        if (minutes <= 0) return "0 phút";
        int h = minutes / 60;
        int m = minutes % 60;
        if (h > 0) return h + "g " + m + "p";
        return m + " phút";
    }

    @Override
    public void onBindViewHolder(@NonNull EmployeeViewHolder holder, int position) {
        PosAttendanceEmployee emp = employees.get(position);
        if (emp == null) return;

        // The name falls back to a fixed label when displayName is null. The position also falls
        // back when it is null or only whitespace.
        holder.tvAvatar.setText(emp.getInitials());
        holder.tvName.setText(emp.displayName != null ? emp.displayName : "Nhân viên");
        holder.tvPosition.setText(emp.position != null && !emp.position.trim().isEmpty()
                ? emp.position : "Phục vụ");

        // Trạng thái + màu thẻ
        if (emp.isWorking) {
            // Both branches set the card, avatar, pill, shift line and hint styles. Rows are
            // recycled, so any property left unset would keep the look of the employee bound there
            // before.
            holder.card.setBackgroundResource(R.drawable.bg_table_occupied);
            holder.tvAvatar.setBackgroundResource(R.drawable.bg_balance_success);
            holder.tvAvatar.setTextColor(0xFF047857);
            holder.tvStatusPill.setBackgroundResource(R.drawable.bg_balance_success);
            holder.tvStatusPill.setTextColor(0xFF047857);
            holder.tvStatusPill.setText("\uD83D\uDFE2 ĐANG LÀM CA");

            // The check-in time shows as time only, and a null time or an empty formatted result
            // prints "--:--". Worked minutes are appended only when positive; for example, 95
            // minutes adds " · 1g 35p".
            String at = emp.activeCheckInAt != null
                    ? PrintFormatter.formatVnTimeOnly(emp.activeCheckInAt) : "";
            String info = "Vào lúc " + (at.isEmpty() ? "--:--" : at);
            if (emp.todayWorkedMinutes > 0) {
                info += " · " + formatDuration(emp.todayWorkedMinutes);
            }
            holder.tvShiftInfo.setText(info);
            holder.tvShiftInfo.setTextColor(0xFF047857);
            holder.tvActionHint.setBackgroundResource(R.drawable.btn_secondary);
            holder.tvActionHint.setTextColor(0xFFFFFFFF);
            holder.tvActionHint.setText("\u23F9\uFE0F TAN CA · NHẬP PIN");
        } else {
            holder.card.setBackgroundResource(R.drawable.bg_table_empty);
            holder.tvAvatar.setBackgroundResource(R.drawable.bg_badge_empty);
            holder.tvAvatar.setTextColor(0xFF334155);

            // A card that is not working shows a warning-styled pill when the employee has no PIN,
            // and a neutral pill otherwise.
            if (!emp.hasPin) {
                holder.tvStatusPill.setBackgroundResource(R.drawable.bg_badge_warning);
                holder.tvStatusPill.setTextColor(0xFFB45309);
                holder.tvStatusPill.setText("\u26A0\uFE0F CHƯA CÓ PIN");
            } else {
                holder.tvStatusPill.setBackgroundResource(R.drawable.bg_badge_empty);
                holder.tvStatusPill.setTextColor(0xFF475569);
                holder.tvStatusPill.setText("\u26AA CHƯA VÀO CA");
            }

            // Any logged minutes show the day's total with the session count; for example, 135
            // minutes over 2 sessions gives "Hôm nay: 2g 15p (2 ca)". With no minutes, the line
            // gives a hint that depends on hasPin.
            if (emp.todayWorkedMinutes > 0) {
                String info = "Hôm nay: " + formatDuration(emp.todayWorkedMinutes)
                        + " (" + emp.todaySessionCount + " ca)";
                holder.tvShiftInfo.setText(info);
                holder.tvShiftInfo.setTextColor(0xFF334155);
            } else {
                holder.tvShiftInfo.setText(emp.hasPin
                        ? "Chạm để chấm công vào ca"
                        : "Cần cài PIN trong Admin");
                holder.tvShiftInfo.setTextColor(0xFF64748B);
            }
            holder.tvActionHint.setBackgroundResource(R.drawable.btn_primary);
            holder.tvActionHint.setTextColor(0xFFFFFFFF);
            holder.tvActionHint.setText(emp.hasPin
                    ? "\uD83D\uDD11 VÀO CA · NHẬP PIN"
                    : "\u2699\uFE0F CHƯA CÀI MÃ PIN");
        }

        // The listener is set again on each bind so that it captures this position's employee.
        // Taps go through even for employees without a PIN, and a null listener turns taps into
        // no-ops.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onEmployeeClick(emp);
        });
    }

    @Override
    public int getItemCount() {
        return employees.size();
    }

    /**
     * Looks up each child view once per inflated row, so later binds reuse these references
     * instead of searching the layout again.
     */
    static class EmployeeViewHolder extends RecyclerView.ViewHolder {
        LinearLayout card;
        TextView tvAvatar;
        TextView tvStatusPill;
        TextView tvName;
        TextView tvPosition;
        TextView tvShiftInfo;
        TextView tvActionHint;

        EmployeeViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.cardAttendanceEmployee);
            tvAvatar = v.findViewById(R.id.tvEmpAvatar);
            tvStatusPill = v.findViewById(R.id.tvEmpStatusPill);
            tvName = v.findViewById(R.id.tvEmpName);
            tvPosition = v.findViewById(R.id.tvEmpPosition);
            tvShiftInfo = v.findViewById(R.id.tvEmpShiftInfo);
            tvActionHint = v.findViewById(R.id.tvEmpActionHint);
        }
    }
}
