/*
 * Shows the medicines in use as cards carrying dosage, schedule, treatment dates, an optional
 * photo and alarm controls. onBindViewHolder fills each card from a RemedioUtilizado and routes
 * the row click, long click, stop and play buttons, photo card and sound-alarm switch to the
 * OnclickRemedioUtilizadoListener, each with the row position. The stop and play buttons also swap
 * the card's own icon and buttons at once. A separate button stops the ringtone held in the static
 * GuiaMedApplication.ringtone, which every card checks when it is bound.
 */
package br.com.melbetor.dr.remedio.activity.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.GuiaMedApplication;
import br.com.melbetor.dr.remedio.activity.domain.HorasRemedio;
import br.com.melbetor.dr.remedio.activity.domain.RemedioUtilizado;
import br.com.melbetor.dr.remedio.activity.util.Util;

import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class RemedioUtilizadoAdapter extends RecyclerView.Adapter<RemedioUtilizadoAdapter.RemedioViewHolder> {

    private final List<RemedioUtilizado> listaRemedio;
    private final Context context;
    private OnclickRemedioUtilizadoListener onclickRemedio;

    public RemedioUtilizadoAdapter(List<RemedioUtilizado> listaRemedio, Context context, OnclickRemedioUtilizadoListener onclickRemedio) {
        this.listaRemedio = listaRemedio;
        this.context = context;
        this.onclickRemedio = onclickRemedio;
    }

    @Override
    public RemedioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is only one view type, so viewType is ignored.
        View view = LayoutInflater.from(context).inflate(R.layout.remedio_utilizado_item, parent, false);
        RemedioViewHolder holder = new RemedioViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final RemedioViewHolder holder, final int position) {

        final RemedioUtilizado remedio = listaRemedio.get(position);

        holder.produtoTextView.setText(remedio.getNome());
        holder.principioAtivoTextView.setText(remedio.getPrincipioAtivo());
        holder.classeTextView.setText(remedio.getClasseTeraupetica());
        holder.descricaoDosagemTextView.setText(remedio.getDosagemFormatado());

        //Formata a descrição da utilização do remedio
        if (remedio.getPeriodo().equals("HR")) {
            // For period "HR" the text is built from getHorasPeriodo, and the detail block with
            // set times is hidden.
            holder.descricaoUtilizacaoTextView.setText(remedio.getHorasPeriodo() + " em " + remedio.getHorasPeriodo() + " hora(s)");
            holder.layoutDetalhe.setVisibility(View.GONE);
        } else {
            // Any other period is shown as a count per day, with the daily times listed below when
            // there are any.
            holder.descricaoUtilizacaoTextView.setText(remedio.getQtdVezesDias() + "X ao dia");

            StringBuilder horarios = new StringBuilder();

            if (remedio.getHorasRemedio().size() > 0) {

                for (HorasRemedio hora : remedio.getHorasRemedio()) {
                    // Each time is formatted as HH:mm followed by "h" and then ", ", which leaves
                    // one extra separator at the end.
                    horarios.append(Util.formatarHora(hora.getHora(), "HH:mm") + "h");
                    horarios.append(", ");
                }

                // Deleting the last two characters removes that trailing ", ". For times 08:00 and
                // 20:00 the text becomes "Tomar às 08:00h, 20:00h". The loop runs only when the
                // list is non-empty, so the delete never starts below zero.
                String detalhe = "Tomar às " + horarios.delete(horarios.length() - 2, horarios.length());

                holder.detalheUtilizacaoTextView.setText(detalhe);
                holder.layoutDetalhe.setVisibility(View.VISIBLE);
            } else {
                // An empty time list hides the detail block, so a recycled holder does not keep
                // showing another medicine's times.
                holder.layoutDetalhe.setVisibility(View.GONE);
            }
        }

        // Status "I" shows the stop button with the ic_tempo icon, and every other status shows
        // play with ic_stop. The click handlers below make the same swap directly on the card.
        if (remedio.getStatus().equals("I")) {
            holder.playPauseFancyButton.setVisibility(View.GONE);
            holder.stopFancyButton.setVisibility(View.VISIBLE);
            holder.logoRemedio.setImageResource(R.mipmap.ic_tempo);
        } else {
            holder.playPauseFancyButton.setVisibility(View.VISIBLE);
            holder.stopFancyButton.setVisibility(View.GONE);
            holder.logoRemedio.setImageResource(R.mipmap.ic_stop);
        }

        // Remove o listener anterior para que um holder reciclado nao altere outro remedio
        holder.checkAlarmeSonoro.setOnCheckedChangeListener(null);
        // A null TocarAlarme is treated as off.
        if (remedio.getTocarAlarme() != null && remedio.getTocarAlarme()) {
            holder.checkAlarmeSonoro.setChecked(true);
        } else {
            holder.checkAlarmeSonoro.setChecked(false);
        }

        // Continuous use hides the start and end dates. Otherwise both dates are shown formatted
        // as dd/MM/yyyy.
        if (remedio.getUsoContinuo()) {
            holder.usoContinuoTextView.setText("Uso Contínuo");
            holder.layoutDataInicioFim.setVisibility(View.GONE);
            holder.layoutUsoContinuo.setVisibility(View.VISIBLE);
        } else {
            holder.layoutUsoContinuo.setVisibility(View.GONE);
            holder.layoutDataInicioFim.setVisibility(View.VISIBLE);
            holder.dataInicioTextView.setText(Util.formatarData(remedio.getDataInicio(), "dd/MM/yyyy"));
            holder.dataFimTextView.setText(Util.formatarData(remedio.getDataFim(), "dd/MM/yyyy"));
        }

        // When no Base64 image is stored, the photo view is hidden rather than given a
        // placeholder.
        if (remedio.getFotoRemedioBase64() != null && !remedio.getFotoRemedioBase64().isEmpty()) {
            holder.fotoRemedioImageView.setImageBitmap(Util.StringBase64ToBitmap(remedio.getFotoRemedioBase64()));
            holder.fotoRemedioImageView.setVisibility(View.VISIBLE);
        } else {
            holder.fotoRemedioImageView.setVisibility(View.GONE);
        }

        // Switches the card to the play state immediately, before the listener acts. The next bind
        // sets the buttons again from getStatus.
        holder.stopFancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.logoRemedio.setImageResource(R.mipmap.ic_stop);
                holder.playPauseFancyButton.setVisibility(View.VISIBLE);
                holder.stopFancyButton.setVisibility(View.GONE);
                onclickRemedio.clickStopAlarm(position, v);
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickRemedio.clickRemedio(position, v);
            }
        });

        // Returning true consumes the long press, so the ordinary click listener is not also fired
        // for it.
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onclickRemedio.longClickRemedio(position, v);
                return true;
            }
        });

        // Mirror of the stop button: it switches the card to the stop state with ic_tempo and then
        // notifies the listener.
        holder.playPauseFancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.logoRemedio.setImageResource(R.mipmap.ic_tempo);
                holder.playPauseFancyButton.setVisibility(View.GONE);
                holder.stopFancyButton.setVisibility(View.VISIBLE);
                onclickRemedio.clickPlayPauseAlarm(position, v);
            }
        });

        holder.cardFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickRemedio.clickAddFotoRemedio(position, v);
            }
        });

        // Attached only after setChecked above, so the state set during binding does not reach
        // ativarDesativarAlarmeSonoro. Only user toggles do.
        holder.checkAlarmeSonoro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                onclickRemedio.ativarDesativarAlarmeSonoro(position, isChecked);
            }
        });

        // Stops the shared ringtone only if it is playing, and hides only this card's button.
        // Other visible cards keep theirs until they are bound again.
        holder.stopSomAlarmFancyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GuiaMedApplication.ringtone != null && GuiaMedApplication.ringtone.isPlaying()) {
                    GuiaMedApplication.ringtone.stop();
                    v.setVisibility(View.INVISIBLE);
                }
            }
        });

        // The button appears on every card bound while the ringtone is playing. INVISIBLE rather
        // than GONE keeps its space in the layout when hidden.
        if (GuiaMedApplication.ringtone != null && GuiaMedApplication.ringtone.isPlaying()) {
            holder.stopSomAlarmFancyButton.setVisibility(View.VISIBLE);
        } else {
            holder.stopSomAlarmFancyButton.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return listaRemedio == null ? 0 : listaRemedio.size();
    }

    /**
     * Implemented by the hosting screen. Every callback gets the position captured at bind time,
     * and the switch callback gets the new checked state instead of a view.
     */
    public interface OnclickRemedioUtilizadoListener {
        void clickRemedio(int position, View viewReferencia);

        void longClickRemedio(int position, View viewReferencia);

        void clickStopAlarm(int position, View viewReferencia);

        void clickPlayPauseAlarm(int position, View viewReferencia);

        void clickAddFotoRemedio(int position, View viewReferencia);

        void ativarDesativarAlarmeSonoro(int position, boolean isChecked);
    }

    /**
     * Class ViewHolder para os remedios utilizados
     * Esta classe altera os dados do produto no cart
     */
    public static class RemedioViewHolder extends RecyclerView.ViewHolder {

        TextView produtoTextView;
        TextView principioAtivoTextView;
        TextView descricaoUtilizacaoTextView;
        TextView classeTextView;
        TextView dataInicioTextView;
        TextView dataFimTextView;
        TextView usoContinuoTextView;
        TextView descricaoDosagemTextView;
        TextView detalheUtilizacaoTextView;
        TextView labelDataInicio;
        TextView labelDataFim;
        FancyButton stopFancyButton;
        FancyButton playPauseFancyButton;
        ImageView logoRemedio;
        ImageView fotoRemedioImageView;
        View layoutDetalhe;
        View layoutDataInicioFim;
        View layoutUsoContinuo;
        CardView cardFoto;
        Switch checkAlarmeSonoro;
        FancyButton stopSomAlarmFancyButton;

        /**
         * Finds each view of remedio_utilizado_item once at inflation. The three layout containers
         * are kept as plain View because only their visibility is changed.
         */
        public RemedioViewHolder(View view) {
            super(view);

            this.produtoTextView = (TextView) view.findViewById(R.id.nome_produto);
            this.principioAtivoTextView = (TextView) view.findViewById(R.id.principio_ativo);
            this.descricaoUtilizacaoTextView = (TextView) view.findViewById(R.id.descricao_utilizacao);
            this.classeTextView = (TextView) view.findViewById(R.id.classe);
            this.dataInicioTextView = (TextView) view.findViewById(R.id.data_inicio);
            this.dataFimTextView = (TextView) view.findViewById(R.id.data_fim);
            this.usoContinuoTextView = (TextView) view.findViewById(R.id.uso_continuo);
            this.descricaoDosagemTextView = (TextView) view.findViewById(R.id.descricao_dosagem);
            this.detalheUtilizacaoTextView = (TextView) view.findViewById(R.id.detalhe_utilizacao);
            this.labelDataInicio = (TextView) view.findViewById(R.id.label_data_inicio);
            this.labelDataFim = (TextView) view.findViewById(R.id.label_data_fim);
            this.stopFancyButton = (FancyButton) view.findViewById(R.id.btn_stop);
            this.playPauseFancyButton = (FancyButton) view.findViewById(R.id.btn_play_pause);
            this.logoRemedio = (ImageView) view.findViewById(R.id.logo_remedio);
            this.layoutDetalhe = view.findViewById(R.id.layout_detalhe);
            this.layoutDataInicioFim = view.findViewById(R.id.layout_data_inicio_fim);
            this.layoutUsoContinuo = view.findViewById(R.id.layout_uso_continuo);
            this.cardFoto = (CardView) view.findViewById(R.id.card_view_foto);
            this.fotoRemedioImageView = (ImageView) view.findViewById(R.id.img_remedio);
            this.checkAlarmeSonoro = (Switch) view.findViewById(R.id.tocar_alarme_check);
            this.stopSomAlarmFancyButton = (FancyButton) view.findViewById(R.id.btn_stop_som);

        }
    }

}
