/*
 * Feeds a RecyclerView from one list that mixes medicine result DTOs and native express ad views,
 * drawing either a medicine card or an ad card for each row. The row type comes from the position
 * alone: getItemViewType marks every third position after zero as an ad, and onCreateViewHolder
 * inflates the layout for that type. onBindViewHolder then checks the object actually stored at
 * the position before binding it. Clicks on medicine cards go to the OnclickRemedioListener given
 * to the constructor, together with the row position.
 */
package br.com.melbetor.dr.remedio.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.melbetor.dr.remedio.R;
import br.com.melbetor.dr.remedio.activity.dto.RemedioDTO;

import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class RemedioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the list passed to the constructor, not a copy. Medicine DTOs and ad views sit side by
     * side in it, so the row type from getItemViewType and the object at that position are
     * expected to agree.
     */
    private final List<Object> listaRemedio;
    private final Context context;
    private OnclickRemedioListener onclickRemedio;
    /**
     * View type codes returned by getItemViewType. Any value other than VIEW_ADMOB gets the
     * medicine layout in onCreateViewHolder.
     */
    private final int VIEW_ADMOB = 1;
    private final int VIEW_PADRAO = 2;

    public RemedioAdapter(List produtoList, Context context, OnclickRemedioListener onclickRemedio) {
        this.listaRemedio = produtoList;
        this.context = context;
        this.onclickRemedio = onclickRemedio;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        switch (viewType) {

            case VIEW_ADMOB:
                View nativeExpressLayoutView = LayoutInflater.from(context).inflate(R.layout.anuncio_item, parent, false);
                holder = new NativeExpressViewHolder(nativeExpressLayoutView);
                break;

            default:
                View view = LayoutInflater.from(context).inflate(R.layout.remedio_item, parent, false);
                holder = new RemedioViewHolder(view);
                break;
        }

        return holder;
    }

    /**
     * Este metodo faz a vinculação do anuncio ao cart
     * quando é um cart de anuncio
     */

    private void carregarCardAdmob(RecyclerView.ViewHolder viewHolder, int position) {
        // The ad view is itself the list item, so it is moved into the card rather than built
        // here.
        NativeExpressAdView adView =
                (NativeExpressAdView) listaRemedio.get(position);
        ViewGroup adCardView = (ViewGroup) viewHolder.itemView;
        // A recycled card may still hold an earlier ad view, so it is emptied first.
        adCardView.removeAllViews();
        // An Android view can have only one parent, and addView throws if it already has one. The
        // ad is therefore detached from the card it was last shown in before being added here.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        adCardView.addView(adView);
    }

    /**
     * Este metodo faz a vinculação do conteudo do cart
     * qoundo é um cart de medicamento
     */

    private void carregarCardRemedio(RecyclerView.ViewHolder viewHolder, int position) {

        final RemedioViewHolder holder = (RemedioViewHolder) viewHolder;
        final RemedioDTO.RemedioRetornoDTO remedio = (RemedioDTO.RemedioRetornoDTO) listaRemedio.get(position);

        holder.produtoTextView.setText(remedio.getProduto());
        holder.principioAtivoTextView.setText(remedio.getPrincipioAtivo());
        holder.descricaoTextView.setText(remedio.getApresentacao());
        holder.laboratorioTextView.setText(remedio.getLaboratorio());

        // The position is captured at bind time and passed unchanged to the listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclickRemedio.clickRemedio(position, v);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        int viewType = getItemViewType(position);
        Object obj = listaRemedio.get(position);

        switch (viewType) {

            case VIEW_ADMOB:
                // An ad-type row holding an ad object is bound as an ad and the switch ends.
                // Otherwise control falls through to default, which binds by the object's actual
                // class.
                if (obj instanceof NativeExpressAdView) {
                    carregarCardAdmob(viewHolder, position);
                    break;
                }

            default:
                // Any object that is not a medicine DTO is handed to carregarCardAdmob.
                if (obj instanceof RemedioDTO.RemedioRetornoDTO) {
                    carregarCardRemedio(viewHolder, position);
                } else {
                    carregarCardAdmob(viewHolder, position);
                }
                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null list is shown as empty instead of failing.
        return listaRemedio == null ? 0 : listaRemedio.size();
    }

    /**
     * Este método verifica a lista de remedio e aternaliza com um cart de anuncio da google
     */

    @Override
    public int getItemViewType(int position) {
        // Example: positions 0, 1 and 2 are medicine rows, 3 is an ad, 4 and 5 are medicine, and 6
        // is an ad. Position 0 is excluded even though 0 % 3 is 0.
        return position % 3 == 0 && position != 0 ? VIEW_ADMOB : VIEW_PADRAO;
    }

    /**
     * Implemented by the screen hosting the list. It receives the clicked row's position and its
     * item view.
     */
    public interface OnclickRemedioListener {
        void clickRemedio(int position, View viewReferencia);
    }

    /**
     * Class ViewHolder para os remedios
     * Esta classe altera os dados do produto no cart
     */
    public static class RemedioViewHolder extends RecyclerView.ViewHolder {

        TextView produtoTextView;
        ImageView logoRemedioImageView;
        TextView principioAtivoTextView;
        TextView descricaoTextView;
        TextView laboratorioTextView;

        public RemedioViewHolder(View view) {
            super(view);

            this.produtoTextView = (TextView) view.findViewById(R.id.nome_produto);
            this.logoRemedioImageView = (ImageView) view.findViewById(R.id.logo_remedio);
            this.principioAtivoTextView = (TextView) view.findViewById(R.id.principio_ativo);
            this.descricaoTextView = (TextView) view.findViewById(R.id.descricao);
            this.laboratorioTextView = (TextView) view.findViewById(R.id.laboratorio);
        }
    }

    /**
     * Class ViewHolder para native express para o GoogleAdMob
     */
    public static class NativeExpressViewHolder extends RecyclerView.ViewHolder {

        public NativeExpressViewHolder(View view) {
            super(view);
        }
    }

}
